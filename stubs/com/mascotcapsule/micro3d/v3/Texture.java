// Stand-in for the phone's MascotCapsule Micro3D v3 engine (no registry serves it):
// only the members that MapCanvas calls. It draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
	// Opens the named resource, as the phone does; throws IOException when it is missing.
	public Texture(final String name, final boolean forModel) throws IOException {
		// This only checks that the resource exists; Micro3D also reads the image from it.
		Texture.open(name);
	}

	static void open(final String name) throws IOException {
		final InputStream in = Texture.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		in.close();
	}

	public final void dispose() {
	}
}
