package com.jalroro.doa.geoglyphs.field.data

import java.io.IOException

/** IOException that carries a status code. */
class ApiException(val status: Int, message: String) : IOException(message)
