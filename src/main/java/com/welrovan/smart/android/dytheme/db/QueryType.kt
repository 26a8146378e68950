/*
 * Three kinds of lookup key, tag, colour or category, with no behaviour.
 */
package com.welrovan.smart.android.dytheme.db

enum class QueryType { TAG, COLOR, CATEGORY }
