package com.fenlazo.server.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A phone number whose SMS are stored; the generated id lets an update change the number too. */
@Entity(tableName = "authorized_senders")
data class AuthorizedSender(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val phoneNumber: String,
    val label: String
)
