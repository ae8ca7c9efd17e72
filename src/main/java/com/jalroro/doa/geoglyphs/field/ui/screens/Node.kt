/*
 * Pairs a form record with a depth and a kids count defaulting to zero.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.data.FormRecord

internal data class Node(val form: FormRecord, val depth: Int, val kids: Int = 0)
