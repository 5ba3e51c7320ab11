/*
 * Saves and reloads lists of test answers under a string key.
 */
package com.caltebex.kinesiology.cloudserv

interface TestCache {
    suspend fun saveTestAnswers(key : String, answers : List<TestAnswer>)
    suspend fun loadTestAnswers(key : String) : List<TestAnswer>?
}
