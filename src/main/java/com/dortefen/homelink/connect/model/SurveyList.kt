/*
 * Gson-mapped wrapper for the "surveys" array, parcelled as a count followed by each Survey
 * inline. SurveyList has no per-item header, so its Creator depends on Survey's exact field
 * layout.
 */
package com.dortefen.homelink.connect.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class SurveyList(
    @SerializedName("surveys")
    val surveyList: List<Survey>,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * With two surveys, the parcel gets the int 2, then name, flag and token for the first survey
     * and then for the second.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        val data = surveyList
        out.writeInt(data.size)
        for (item in data) item.writeToParcel(out, flags)
    }

    class Creator : Parcelable.Creator<SurveyList> {
        override fun createFromParcel(parcel: Parcel): SurveyList {
            // The count read here drives how many Survey records are taken from the parcel; a
            // count of zero gives an empty list.
            val size = parcel.readInt()
            val list = ArrayList<Survey>(size)
            repeat(size) {
                list.add(Survey.CREATOR.createFromParcel(parcel))
            }
            return SurveyList(list)
        }

        override fun newArray(size: Int): Array<SurveyList?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SurveyList> = Creator()
    }
}
