/*
 * Carries an information entry as a name and text pair inside intents. It can be built from a
 * Disclaimer or an Information. writeToParcel and the Parcel constructor must use the same field
 * order, and CREATOR is how Android rebuilds it on the receiving side. toString returns name for
 * list labels.
 */
package com.zalvalor.eguide.information

import android.os.Parcel
import android.os.Parcelable
import com.zalvalor.eguide.api.models.Disclaimer
import com.zalvalor.eguide.api.models.Information

data class SimpleInformation(val name: String, val text: String) : Parcelable {

    override fun toString(): String = name

    constructor(disclaimer: Disclaimer) : this(disclaimer.name, disclaimer.text)

    constructor(information: Information) : this(information.name, information.text)

    /**
     * Reads name then text, in the order writeToParcel writes them, so swapping either side would
     * swap the two fields.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(text)
    }

    override fun describeContents(): Int = 0



    /**
     * Android finds this creator through the CREATOR name when getParcelableExtra rebuilds the
     * object.
     */
    companion object CREATOR : Parcelable.Creator<SimpleInformation> {
        override fun createFromParcel(parcel: Parcel): SimpleInformation {
            return SimpleInformation(parcel)
        }

        override fun newArray(size: Int): Array<SimpleInformation?> {
            return arrayOfNulls(size)
        }
    }
}
