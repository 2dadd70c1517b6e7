/*
 * Anonymous Gson TypeToken subclass that captures the generic type List of SkinBean subtypes for
 * deserialization.
 */
package com.callevex.ai.puzzle.ui.activity;

import com.google.gson.reflect.TypeToken;
import com.callevex.ai.puzzle.model.SkinBean;

import java.util.List;

public final class GameDataPresenter$checkSkinLimitTime$1$skins$1 extends TypeToken<List<? extends SkinBean>> {
    GameDataPresenter$checkSkinLimitTime$1$skins$1() {
    }
}
