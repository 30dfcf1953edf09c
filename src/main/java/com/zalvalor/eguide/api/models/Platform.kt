/*
 * Describes a platform by name and slug and lets it pass through an Android Parcel. The CREATOR
 * companion rebuilds instances through the Parcel constructor, which must read id, order, name and
 * slug in exactly the order writeToParcel writes them.
 */
package com.zalvalor.eguide.api.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Class representing a platform.
 */
class Platform(
    id: Int,
    order: Int,
    val name: String,
    val slug: String
) : BaseModel(id, order), Parcelable {
    override fun toString(): String = name

    companion object CREATOR : Parcelable.Creator<Platform> {
        const val PLATFORM_ALL = "all"
        const val PLATFORM_ANDROID = "android"

        override fun createFromParcel(parcel: Parcel): Platform {
            return Platform(parcel)
        }

        override fun newArray(size: Int): Array<Platform?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The non-null assertions make a parcel that holds a null string throw here.
     */
    constructor(parcel: Parcel) : this(
        id = parcel.readInt(),
        order = parcel.readInt(),
        name = parcel.readString()!!,
        slug = parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(order)
        parcel.writeString(name)
        parcel.writeString(slug)
    }

    override fun describeContents(): Int {
        return 0
    }
}
