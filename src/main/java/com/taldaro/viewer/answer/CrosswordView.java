/*
 * A crossword quiz item. bindQuiz reads the grid size, creates one WordSlot per question child,
 * and builds a table of equal-sized TextView cells that each slot may claim. It then places a
 * marker image at each slot's start cell and attaches the marker, an overlay offset and this view
 * as listener. When a slot reports a change through onWordSolved, the whole crossword state is
 * re-encoded and saved. setStoredAnswer restores that state slot by slot.
 */
package com.taldaro.viewer.answer;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.ViewerLayout.LayoutEmpty;
import com.taldaro.viewer.layer.ItemRect;
import com.taldaro.viewer.quiz.util.QuizFormat;

import java.util.ArrayList;

import lib.xmlparser.LObject;

public class CrosswordView extends QuizItemView implements WordSlot.WordSlotListener {
    public static final String TYPE_CROSSWORD = "cwq";
    private Context context;
    /**
     * Filled by createWordSlots during bindQuiz and null before it. The crossing cells of
     * different slots share the same TextView.
     */
    private WordSlot[] wordSlots;

    public CrosswordView(Context context, int quizIndex) {
        super(context, quizIndex);
        super.setPadding(0, 0, 0, 0);
        this.context = context;
        // The shared check view is hidden. Correctness shows on per-slot markers through
        // WordSlot.check.
        getCheckView().setVisibility(GONE);
    }

    private void createWordSlots(LObject quizData) {
        ArrayList<LObject> questions = quizData.getChildArray("question");
        if (questions != null && questions.size() > 0) {
            wordSlots = new WordSlot[questions.size()];
            for (int i = 0; i < questions.size(); i++) {
                wordSlots[i] = new WordSlot(context, questions.get(i));
            }
        } else {
            // Without question children there are no slots; buildGrid and the checks iterate an empty array.
            wordSlots = new WordSlot[0];
        }
    }

    private void buildGrid(ItemRect rect, int rows, int cols) {
        TableLayout table = new TableLayout(context);
        TextView[][] tableCells = new TextView[rows][cols];
        TableRow.LayoutParams cellParams;
        TableRow row;
        // The weight sum equals the row count and each row has weight 1, so each row gets 1/rows
        // of the height. Cells are width 0 with weight 1, so they share the row width equally.
        table.setWeightSum(rows);
        table.setLayoutParams(new FrameLayout.LayoutParams(rect.width, rect.height));

        for (int r = 0; r < rows; r++) {
            row = new TableRow(context);
            for (int c = 0; c < cols; c++) {
                tableCells[r][c] = new TextView(context);
                cellParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                tableCells[r][c].setLayoutParams(cellParams);
                // Every cell is offered to every slot, and a slot keeps it only if the cell lies
                // on its run. A cell where two words cross is therefore held by both slots.
                for (WordSlot slot : wordSlots) {
                    slot.assignCell(tableCells[r][c], c, r);
                }
                row.addView(tableCells[r][c]);
            }
            row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
            table.addView(row);
        }
        // The whole view moves to the rect's origin while the table fills the rect's size.
        setX(rect.left);
        setY(rect.top);
        addView(table);
    }

    private void addNumberMarkers(ItemRect rect, int rows, int columns) {
        if (wordSlots != null && wordSlots.length > 0) {
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
            // Integer division. With width 500 and 7 columns each cell is 71 px, so a slot
            // starting in column 3 gets its marker at x 213.
            int cellWidth = rect.width / columns;
            int cellHeight = rect.height / rows;
            ImageView marker;
            for (WordSlot slot : wordSlots) {
                marker = new ImageView(context);
                marker.setX(slot.getStartColumn() * cellWidth);
                marker.setY(slot.getStartRow() * cellHeight);
                // All markers share this one wrap-content params object.
                marker.setLayoutParams(params);
                addView(marker);
                // The offset is rect.top plus the height of rows 0 through startRow, which is the
                // bottom edge of the start row. For example, top 100, cell height 50 and start row
                // 2 give 250, which WordSlot passes to the overlay.
                slot.attach(marker, rect.top + cellHeight + (slot.getStartRow() * cellHeight), this);
            }
        }
    }

    @Override
    public void bindQuiz(LObject quizData, ItemRect.Transform transform) {
        super.bindQuiz(quizData, transform);
        try {
            ItemRect rect = new ItemRect(quizData, transform);
            // A non-numeric size aborts the rest, so no slots, grid or markers are built and
            // wordSlots stays null.
            int rows = Integer.parseInt(quizData.getValue("row_size").trim());
            int cols = Integer.parseInt(quizData.getValue("column_size").trim());
            createWordSlots(quizData);
            buildGrid(rect, rows, cols);
            addNumberMarkers(rect, rows, cols);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWordSolved(String word) {
        // Any single word change re-encodes and saves every slot, not just the one that changed.
        saveAnswer(QuizFormat.encodeWordSlots(wordSlots));
        EventBus.post(new LayoutEmpty());
    }

    @Override
    public void reset() {
        super.reset();
        if (wordSlots != null && wordSlots.length > 0) {
            for (WordSlot slot : wordSlots) {
                slot.reset();
            }
        }
    }

    @Override
    public String getAnswer() {
        return QuizFormat.encodeWordSlots(wordSlots);
    }

    @Override
    public boolean hasAnswer() {
        if (wordSlots != null && wordSlots.length > 0) {
            for (WordSlot slot : wordSlots) {
                if (!TextUtils.isEmpty(slot.getInput())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setStoredAnswer(String answer) {
        // Each triplet holds a slot index, its text and a checked flag. Text is restored with
        // keepLength true, and a true flag re-runs check to redraw the marker. A non-numeric index
        // skips only that triplet, and an index that matches no slot is ignored.
        for (String[] triplet : QuizFormat.parseTriplets(answer)) {
            try {
                int triplet0 = Integer.parseInt(triplet[0]);
                for (WordSlot slot : wordSlots) {
                    if (triplet0 == slot.getIndex()) {
                        slot.setInput(triplet[1], true);
                        if (Boolean.parseBoolean(triplet[2])) {
                            slot.check();
                        }
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enabling, disabling, sizing, loading and selection are no-ops for this view.
     */
    @Override
    public void disable() {
    }

    @Override
    public void enable() {
    }

    @Override
    public void applySize(int arrangement, int width, int height) {
    }

    @Override
    public boolean isAnswerCorrect() {
        boolean correct = true;
        for (WordSlot slot : wordSlots) {
            // Hint slots and slots with an empty answer are skipped. The loop does not stop at the
            // first wrong word, so check updates the marker of every slot that needs input.
            if (slot.needsInput() && !slot.check()) {
                correct = false;
            }
        }
        return correct;
    }

    @Override
    public boolean isInside(RectF imageRect) {
        // True only when the whole view lies inside imageRect.
        return imageRect.contains(getX(), getY(), getX() + getWidth(), getY() + getHeight());
    }

    @Override
    public boolean canCheck() {
        return true;
    }

    @Override
    public void loadAnswers() {
    }

    @Override
    public boolean isAnswered() {
        // Reports answered as soon as any slot needs input, whatever text has been typed.
        boolean answered = false;
        for (WordSlot slot : wordSlots) {
            if (slot.needsInput()) {
                answered = true;
                break;
            }
        }
        return answered;
    }

    @Override
    public void select() {
    }

    @Override
    public void unselect() {
    }

    @Override
    public void deselect(boolean expand) {
    }
}
