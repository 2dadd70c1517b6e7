/*
 * Gson type token that captures List<SkinBean>, so JSON can be parsed into that generic list.
 */
package com.callevex.ai.puzzle.ui.dialog

import com.google.gson.reflect.TypeToken
import com.callevex.ai.puzzle.model.SkinBean

class SkinListToken : TypeToken<List<SkinBean>>()
