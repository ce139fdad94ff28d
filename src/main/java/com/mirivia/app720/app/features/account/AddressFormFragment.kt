/*
 * Builds the address form from the fragment's arguments. newInstance stores each value under a
 * field name, and onViewCreated adds one EditText per label in R.array.address_fields, filled from
 * the argument with the matching name.
 */
package com.mirivia.app720.app.features.account

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.mirivia.larocheenardenne.R

/** The order's address fields, prefilled. */
class AddressFormFragment : Fragment(R.layout.fragment_address_form) {
    companion object {
        const val TAG = "AddressFormFragment"
        /** The fields in the order of R.array.address_fields. */
        private val FIELDS = listOf("firstName", "lastName", "street", "street2", "postalCode", "locality", "country", "phoneNumber")

        @Suppress("UNUSED_PARAMETER")
        fun newInstance(orderId: Long, street: String, street2: String, postalCode: String, locality: String, country: String, phoneNumber: String, lastName: String, firstName: String) = AddressFormFragment().apply {
            // Each value goes under the same key that FIELDS lists, which is how onViewCreated
            // finds it again.
            arguments = Bundle().apply {
                putString("street", street)
                putString("street2", street2)
                putString("postalCode", postalCode)
                putString("locality", locality)
                putString("country", country)
                putString("phoneNumber", phoneNumber)
                putString("lastName", lastName)
                putString("firstName", firstName)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val fields = view.findViewById<LinearLayout>(R.id.fields)
        resources.getStringArray(R.array.address_fields).zip(FIELDS).forEach { (label, key) ->
            fields.addView(EditText(requireContext()).apply { hint = label; setText(requireArguments().getString(key)) })
        }
    }
}
