/*
 * Derives four edge labels for an image from its row and column direction vectors.
 * lettersFromVector finds the dominant axis of a vector with largestAbsoluteComponent, maps that
 * axis to a letter pair, and reverses the pair when the component is negative. getImageOrientation
 * then puts the row letters on the left and right sides and the column letters on the top and
 * bottom.
 */
package com.mibedor.ambra.base

class Orientation {
	data class Label(val side: SIDE, val letter: String)

	data class Component(val component: COMPONENT, val value: Float)

	companion object {
		enum class SIDE {
			LEFT,
			RIGHT,
			TOP,
			BOTTOM
		}

		enum class COMPONENT {
			X,
			Y,
			Z
		}

		enum class LETTER(val letter: String) {
			A("A"),
			P("P"),
			L("L"),
			R("R"),
			I("I"),
			S("S")
		}

		// Labels with an empty letter, one per side, for images without orientation.
		public val NO_ORIENTATION_LEFT = Label(SIDE.LEFT, "")
		public val NO_ORIENTATION_RIGHT = Label(SIDE.RIGHT, "")
		public val NO_ORIENTATION_TOP = Label(SIDE.TOP, "")
		public val NO_ORIENTATION_BOTTOM = Label(SIDE.BOTTOM, "")

		private fun largestAbsoluteComponent(v: List<Float>): Component {
			val x = Math.abs(v[0])
			val y = Math.abs(v[1])
			val z = Math.abs(v[2])

			if (x > y && x > z) {
				return Component(COMPONENT.X, v[0])
			} else if (y > x && y > z) {
				return Component(COMPONENT.Y, v[1])
			} else {
				return Component(COMPONENT.Z, v[2])
			}
		}

		private fun lettersFromVector(v: List<Float>): List<LETTER> {
			val largest = largestAbsoluteComponent(v)
			val letters = when (largest.component) {
				COMPONENT.X -> listOf(LETTER.R, LETTER.L)
				COMPONENT.Y -> listOf(LETTER.A, LETTER.P)
				COMPONENT.Z -> listOf(LETTER.I, LETTER.S)
			}

			// For a row of (-1, 0, 0) the axis is X and the value is negative, so R,L flips to L,R
			// and L goes on the left.
			if (largest.value < 0) {
				return listOf(letters[1], letters[0])
			}
			return letters
		}

		public fun getImageOrientation(row: List<Float>, col: List<Float>): List<Label> {
			val rowLetters = lettersFromVector(row)
			val colLetters = lettersFromVector(col)
			return listOf(
				Label(SIDE.LEFT, rowLetters[0].letter),
				Label(SIDE.RIGHT, rowLetters[1].letter),
				Label(SIDE.TOP, colLetters[0].letter),
				Label(SIDE.BOTTOM, colLetters[1].letter)
			)
		}
	}
}
