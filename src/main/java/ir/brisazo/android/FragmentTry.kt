package ir.brisazo.android

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

/** What FragmentError and FragmentNoInternet share: a message and a try button that calls onTry. */
abstract class FragmentTry(private val message: Int) : Fragment(R.layout.fragment_try) {
    var onTry: () -> Unit = {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.txtMessage).setText(message)
        view.findViewById<Button>(R.id.btnTry).setOnClickListener { onTry() }
    }
}
