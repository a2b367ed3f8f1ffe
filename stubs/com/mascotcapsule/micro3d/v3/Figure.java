// Stand-in for the phone's MascotCapsule Micro3D v3 engine (no registry serves it):
// only the members that MapCanvas calls. It draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {
	// Opens the named resource, as the phone does; throws IOException when it is missing.
	public Figure(final String name) throws IOException {
		// This only checks that the resource exists; Micro3D also reads the figure from it.
		Texture.open(name);
	}

	public final void setTexture(final Texture texture) {
	}

	public final void dispose() {
	}
}
