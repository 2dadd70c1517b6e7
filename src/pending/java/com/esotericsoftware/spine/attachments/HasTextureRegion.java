/*
 * Contract for an object that carries a texture region with its path, sequence and color.
 * updateRegion takes no arguments, so it must work from the state already set.
 */
package com.esotericsoftware.spine.attachments;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public interface HasTextureRegion {
	String getPath ();

	TextureRegion getRegion ();

	Sequence getSequence ();

	Color getColor ();

	void setPath (String path);

	void setRegion (TextureRegion region);

	void setSequence (Sequence sequence);

	void updateRegion ();
}
