/*
 * Builds the Fuel GET request from the platform's base URL with the com_id and cat_id query
 * parameters, and turns the returned XML into HadesOffer objects in one pull-parser pass. The
 * parser works as a small state machine. id is set at an offre start tag and cleared at its end
 * tag, and child elements are recorded into fields only while id is set.
 */
package com.mirivia.app720.app.hades

import android.content.Context
import android.util.Xml
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Request
import com.mirivia.app720.network.api.RequestBuilder
import lib.core.data.models.HadesOffer
import org.xmlpull.v1.XmlPullParser

/** The Hades tourism feed: its offers of a category, fetched through the platform (RequestBuilder.baseUrl). */
object HadesOfferParser {
    fun request(comId: String, catId: String): Request =
        Fuel.get(RequestBuilder.baseUrl + "hades", listOf("com_id" to comId, "cat_id" to catId))

    /**
     * Reads `<offres><offre id><titre/><description/><adresse/><latitude/><longitude/><image/></offre></offres>`;
     * throws on malformed XML (an offer without id included).
     */
    @Suppress("UNUSED_PARAMETER")
    fun parse(context: Context, xml: String, options: String?): List<HadesOffer> {
        val parser = Xml.newPullParser().apply { setInput(xml.reader()) }
        val offers = ArrayList<HadesOffer>()
        var id: String? = null
        val fields = HashMap<String, String>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when {
                parser.eventType == XmlPullParser.START_TAG && parser.name == "offre" -> {
                    id = parser.getAttributeValue(null, "id")
                    // Clearing here keeps one offer's fields from leaking into the next.
                    fields.clear()
                }
                // nextText reads the element's text and leaves the parser on its end tag. A child
                // with nested elements makes it throw, and a repeated child name keeps the last
                // value.
                parser.eventType == XmlPullParser.START_TAG && id != null -> fields[parser.name] = parser.nextText().trim()
                parser.eventType == XmlPullParser.END_TAG && parser.name == "offre" -> {
                    // A latitude or longitude that isn't a number becomes null rather than an
                    // error; image stays null when absent.
                    offers += HadesOffer(id!!, fields["titre"].orEmpty(), fields["description"].orEmpty(),
                        fields["adresse"].orEmpty(), fields["latitude"]?.toDoubleOrNull(), fields["longitude"]?.toDoubleOrNull(),
                        fields["image"])
                    id = null
                }
            }
        }
        return offers
    }
}
