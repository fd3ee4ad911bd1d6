// Stand-in for the maker's InscribeMedia (com.lunaimaging.orion.editor.domain), written from its callers.
package com.lunaimaging.orion.editor.domain;

import com.lunaimaging.inscribe.domain.Media;

/** A media as the Editor lists it. */
public class InscribeMedia extends Media {

	private static final long serialVersionUID = 1L;
}
