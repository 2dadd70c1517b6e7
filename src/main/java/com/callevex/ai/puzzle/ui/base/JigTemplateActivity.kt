package com.callevex.ai.puzzle.ui.base

import com.zaldelia.rxlife.ui.TemplateActivity

/**
 * The game's screens that need no presenter of their own.
 */
abstract class JigTemplateActivity : TemplateActivity()
