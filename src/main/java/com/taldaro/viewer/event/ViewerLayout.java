/*
 * Groups layout payloads: field-less flags and answer-reveal markers, plus holders for an index,
 * width, height, padding, range, pair or triple of values. The rest hold a quiz item view and an
 * int array with an optional index.
 */
package com.taldaro.viewer.event;

import com.taldaro.viewer.answer.QuizItemView;

public class ViewerLayout {

	public static class LayoutFlagA {
	}

	public static class LayoutFlagB {
	}

	public static class LayoutFlagC {
	}

	/** Posted when an answer is revealed on its own (not as part of a batch). */
	public static class AnswerRevealed {
	}

	/** Posted once after a batch of answers is revealed. */
	public static class AnswerGroupRevealed {
	}

	public static class LayoutFlagE {
	}

	public static class LayoutFlagF {
	}

	public static class LayoutFlagG {
	}

	public static class LayoutFlagH {
	}

	public static class IndexOne {
		public int index;

		public IndexOne(int value) {
			index = value;
		}
	}

	public static class LayoutWidth {

		public int width;
		public boolean fixed;

		/**
		 * The one-argument form marks the width fixed, while the two-argument form takes the flag
		 * from the caller.
		 */
		public LayoutWidth(int widthValue) {
			width = widthValue;
			fixed = true;
		}

		public LayoutWidth(int widthValue, boolean isFixed) {
			width = widthValue;
			fixed = isFixed;
		}
	}

	public static class TripleInt {
		public int id;
		public int value;
		public boolean flag;

		/**
		 * The boolean argument is stored in flag.
		 */
		public TripleInt(int id, int value, boolean fixed) {
			this.id = id;
			this.value = value;
			flag = fixed;
		}
	}

	public static class TextHolder {

		/**
		 * Holds a QuizItemView reference, not a string.
		 */
		public QuizItemView text;

		public TextHolder(QuizItemView view) {
			text = view;
		}
	}

	public static class IntArrayHolder {
		/**
		 * index stays -1 when the holder is built from the array alone, and only the two-argument
		 * form sets it.
		 */
		public int[] values = null;
		public int index = -1;

		public IntArrayHolder(int[] data) {
			values = data;
		}

		public IntArrayHolder(int pos, int[] data) {
			index = pos;
			values = data;
		}
	}

	public static class HeightHolder {
		public int height;

		public HeightHolder(int value) {
			height = value;
		}
	}

	/**
	 * Stores min and max exactly as given, without ordering them.
	 */
	public static class IntRange {
		public int min;
		public int max;

		public IntRange(int min, int max) {
			this.min = min;
			this.max = max;
		}
	}

	public static class PaddingHolder {
		public int padding;

		public PaddingHolder(int value) {
			padding = value;
		}
	}

	public static class IntPairMeta {
		public int first;
		public int second;

		public IntPairMeta(int x, int y) {
			first = x;
			second = y;
		}
	}

	public static class LayoutEmpty {
	}
}
