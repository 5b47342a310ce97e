package co.valmera.app.data.model.enquiry

import com.google.gson.annotations.SerializedName

/** A page of enquiries with the count of all that match (v1/enquiries). */
class EnquiryListModel {
    @SerializedName("data")
    var enquiryModel: EnquiryModel = EnquiryModel()

    class EnquiryModel {
        @SerializedName("enquiries")
        var enquiries: ArrayList<Enquiry> = ArrayList()

        @SerializedName("totalCount")
        var totalCount: Int = 0
    }
}
