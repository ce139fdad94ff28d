/*
 * Loads a form by its id argument from Realm and lays out its title, then a label above a text
 * input for each field. If no form has that id, the page stays empty.
 */
package com.mirivia.app720.app.features.forms.viewer

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.larocheenardenne.R
import lib.core.data.models.Form

/** The stored form's title and its fields as labelled inputs. */
class FormFragment : Fragment(R.layout.fragment_page) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val realm = (requireActivity() as AppActivity).realmManager.realm
        // If no form matches, the method returns before anything is added.
        val form = realm.where(Form::class.java).equalTo("id", requireArguments().getLong("formId")).findFirst() ?: return
        view.findViewById<TextView>(R.id.page_title).text = form.title
        val page = view.findViewById<LinearLayout>(R.id.page)
        for (field in form.fields) {
            page.addView(TextView(view.context).apply { text = field.label })
            page.addView(EditText(view.context).apply {
                // Email fields add the email variation to the text class; any other type stays
                // plain text. E.g. a field typed "email" gets TYPE_CLASS_TEXT or
                // TYPE_TEXT_VARIATION_EMAIL_ADDRESS.
                inputType = InputType.TYPE_CLASS_TEXT or if (field.type == "email") InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS else 0
            })
        }
    }

    companion object {
        const val TAG = "form"

        fun newInstance(formId: Long) = FormFragment().apply {
            arguments = Bundle().apply {
                putLong("formId", formId)
            }
        }
    }
}
