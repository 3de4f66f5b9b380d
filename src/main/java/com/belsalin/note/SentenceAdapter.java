/*
 * Lists a book's sentences and plays a sentence's recording through one shared MediaPlayer when
 * its row is tapped. RecyclerView recycles holders, so the playing sentence is kept in
 * playingSentenceIdx, and currentHolder points at whichever holder shows it. Playback prepares
 * asynchronously; the prepared callback starts audio and the progress loop, and the completion
 * callback resets the row and the player.
 */
package com.belsalin.note;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.dialog.InfoDialog;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.rest.response.dao.Sentence;
import com.taldaro.brc.R;
import com.taldaro.device.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;

public class SentenceAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Created once and reused for every sentence; the holder's stopPlayback resets it to idle so
     * the next setDataSource call is accepted.
     */
    private MediaPlayer mediaPlayer;
    private SentenceViewHolder currentHolder;
    private ArrayList<Sentence> sentences;
    private Book book;
    /**
     * Holds the sidx of the sentence being played, or -1 when nothing plays; isCurrent compares
     * against it.
     */
    private int playingSentenceIdx = -1;

    public SentenceAdapter(Context context, Book book, ArrayList<Sentence> sentences) {
        this.context = context;
        this.book = book;
        this.sentences = sentences;
        inflater = LayoutInflater.from(context);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(mp -> onPlaybackComplete(mp));
        mediaPlayer.setOnPreparedListener(mp -> onPlaybackPrepared(mp));
    }

    private void onPlaybackComplete(MediaPlayer mp) {
        if (currentHolder != null) {
            currentHolder.stopPlayback();
        }
    }

    private void onPlaybackPrepared(MediaPlayer mp) {
        // The progress loop starts only once audio is actually playing, because the handler stops
        // rescheduling as soon as isPlaying is false.
        mp.start();
        progressHandler.sendEmptyMessage(0);
    }

    public Sentence getSentence(int position) {
        return sentences.get(position);
    }

    public int getPlaybackProgress() {
        // Percent played, using integer maths with the multiply first: 1500 ms into a 6000 ms clip
        // gives 1500*100/6000 = 25.
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration() : 0;
    }

    /**
     * Acts only while the holder still shows the playing sentence, since that holder's
     * stopPlayback also redraws its row.
     */
    public void stopPlayback() {
        if (mediaPlayer.isPlaying() && currentHolder != null && currentHolder.isCurrent()) {
            currentHolder.stopPlayback();
        }
    }

    @Override
    public int getItemCount() {
        return (sentences != null) ? sentences.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SentenceViewHolder) {
            ((SentenceViewHolder) holder).bind(getSentence(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new SentenceViewHolder(inflater.inflate(R.layout.note_sentence_item, viewGroup, false));
    }

    // Updates the progress bar of the playing sentence every 200 ms
    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The loop ends by not rescheduling once playback stops or the holder is rebound to
            // another sentence. Removing first keeps repeated starts from running two loops.
            if (mediaPlayer.isPlaying() && currentHolder != null && currentHolder.isCurrent()) {
                currentHolder.progressBar.setProgress(getPlaybackProgress());
                removeMessages(0);
                sendEmptyMessageDelayed(0, 200);
            }
        }
    };

    public class SentenceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Sentence sentence;
        private ProgressBar progressBar;
        private ImageButton playButton;
        private TextView sentenceText;
        private TextView fromText;
        private boolean playing;

        public SentenceViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.sentence_progress);
            playButton = (ImageButton) view.findViewById(R.id.play_sentence);
            sentenceText = (TextView) view.findViewById(R.id.sentence);
            fromText = (TextView) view.findViewById(R.id.sentence_from);
            playing = false;

            view.setOnClickListener(this);
        }

        private boolean isCurrent() {
            return sentence != null && sentence.sidx == playingSentenceIdx;
        }

        public void bind(Sentence sentence) {
            this.sentence = sentence;
            sentenceText.setText(sentence.sentence);
            fromText.setText(context.getString(R.string.note_sentence_from, book.ser_title, book.lev_title, book.title));
            // Icon, playing flag and bar visibility are all restored from isCurrent, so a reused
            // holder never keeps the previous row's playing look.
            playButton.setImageResource(isCurrent() ? R.drawable.ic_note_pause : R.drawable.ic_note_play);
            playing = isCurrent();
            progressBar.setVisibility(playing ? View.VISIBLE : View.GONE);
            if (!playing) {
                progressBar.setProgress(0);
            }

            // When the playing sentence is rebound, this holder takes over as currentHolder and
            // the progress loop restarts to drive its bar.
            if (isCurrent()) {
                currentHolder = this;
                progressHandler.sendEmptyMessage(0);
            }
        }

        public void startPlayback() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                currentHolder.stopPlayback();
            }

            // Shared state changes only after setDataSource and prepareAsync return, so if either
            // throws the row stays stopped and only a stack trace is logged. The pause icon shows
            // before preparation finishes.
            try {
                mediaPlayer.setDataSource(sentence.sound_url);
                mediaPlayer.prepareAsync();
                currentHolder = this;
                playingSentenceIdx = sentence.sidx;
                progressBar.setVisibility(View.VISIBLE);
                playButton.setImageResource(R.drawable.ic_note_pause);
                playing = true;
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        }

        public void stopPlayback() {
            // stop then reset returns the player to idle for the next setDataSource. Clearing
            // currentHolder and the index makes bind treat every row as stopped.
            mediaPlayer.stop();
            mediaPlayer.reset();
            currentHolder = null;
            playingSentenceIdx = -1;
            progressHandler.removeMessages(0);
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
            playButton.setImageResource(R.drawable.ic_note_play);
            playing = false;
        }

        @Override
        public void onClick(View v) {
            // A tap on a playing row stops it; starting needs a network connection since the
            // source is sound_url, otherwise an info dialog is shown.
            if (playing) {
                stopPlayback();
            } else if (NetworkUtils.isNetworkAvailable(context)) {
                startPlayback();
            } else {
                InfoDialog.InfoDialogShower.showRes(context, R.string.offline_play_recording_require_network);
            }
        }
    }
}
