/*
 * Try screen showing the error message; newInstance routes its button to interaction.onTry.
 */
package ir.brisazo.android

class FragmentError : FragmentTry(R.string.error_message) {
    interface Interaction {
        fun onTry()
    }

    companion object {
        fun newInstance(interaction: Interaction) = FragmentError().apply { onTry = interaction::onTry }
    }
}
