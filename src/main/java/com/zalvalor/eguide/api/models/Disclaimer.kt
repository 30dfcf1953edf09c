/*
 * Carries a disclaimer's text and the platform it targets, and can travel through Android Parcels.
 * The Parcel constructor and writeToParcel must read and write the fields in the same order.
 */
package com.zalvalor.eguide.api.models

import android.os.Parcel
import android.os.Parcelable

class Disclaimer(
    id: Int,
    order: Int,
    val text: String,
    val name: String,
    val slug: String,
    val platform: Platform
) : BaseModel(id, order), Parcelable {

    /**
     * Reads the fields back in writeToParcel's order. Each !! throws if a null string or platform
     * was written.
     */
    constructor(parcel: Parcel) : this(
        id = parcel.readInt(),
        order = parcel.readInt(),
        text = parcel.readString()!!,
        name = parcel.readString()!!,
        slug = parcel.readString()!!,
        platform = parcel.readParcelable(Platform::class.java.classLoader)!!
    )

    override fun toString(): String {
        return name
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(order)
        parcel.writeString(text)
        parcel.writeString(name)
        parcel.writeString(slug)
        parcel.writeParcelable(platform, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the Parcel factory by the CREATOR name, so the companion must keep that
     * name.
     */
    companion object CREATOR : Parcelable.Creator<Disclaimer> {
        override fun createFromParcel(parcel: Parcel): Disclaimer {
            return Disclaimer(parcel)
        }

        override fun newArray(size: Int): Array<Disclaimer?> {
            return arrayOfNulls(size)
        }
    }
}
