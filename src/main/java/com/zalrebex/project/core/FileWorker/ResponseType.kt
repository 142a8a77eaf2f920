package com.zalrebex.project.core.FileWorker

import com.google.gson.reflect.TypeToken

/** A RequestService answer is read as a JSON object into this map type. */
class ResponseType : TypeToken<HashMap<Any?, Any?>>()
