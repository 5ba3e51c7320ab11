// Stands in for Firebase's entry object (com.google.firebase.Firebase): the receiver of the service
// extensions (crashlytics).
package com.google.firebase

object Firebase
