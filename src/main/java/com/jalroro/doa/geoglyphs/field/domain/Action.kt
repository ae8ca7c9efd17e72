/*
 * Lists the actions that Access.actions can offer on a form.
 */
package com.jalroro.doa.geoglyphs.field.domain

enum class Action { SUBMIT, FORWARD, SEND_BACK, APPROVE, COMMENT, GRANT_EDIT, CLAIM }
