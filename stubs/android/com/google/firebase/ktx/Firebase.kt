// Stands in for Firebase's older KTX entry object (com.google.firebase.ktx.Firebase): the receiver of the
// service extensions (auth).
package com.google.firebase.ktx

object Firebase
