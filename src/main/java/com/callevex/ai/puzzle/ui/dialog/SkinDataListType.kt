package com.callevex.ai.puzzle.ui.dialog

import com.google.gson.reflect.TypeToken
import com.callevex.ai.puzzle.model.SkinBean

/** Gson type for a list of skins. */
class SkinDataListType : TypeToken<List<SkinBean>>()
