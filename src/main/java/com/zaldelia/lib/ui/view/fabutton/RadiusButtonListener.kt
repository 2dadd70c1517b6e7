package com.zaldelia.lib.ui.view.fabutton

/**
 * What FaButton.setOnRadiusButtonListener takes; the button tells it nothing yet.
 */
interface RadiusButtonListener
