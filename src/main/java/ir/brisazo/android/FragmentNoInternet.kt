/*
 * Try screen showing the no-internet message; newInstance routes its button to interaction.onTry.
 */
package ir.brisazo.android

class FragmentNoInternet : FragmentTry(R.string.no_internet_message) {
    interface Interaction {
        fun onTry()
    }

    companion object {
        fun newInstance(interaction: Interaction) = FragmentNoInternet().apply { onTry = interaction::onTry }
    }
}
