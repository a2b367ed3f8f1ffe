// Stand-in for the phone's MascotCapsule Micro3D v3 engine (no registry serves it):
// only the members that MapCanvas calls. It draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	public final void bind(final Graphics g) {
	}

	public final void renderFigure(final Figure figure, final int x, final int y, final FigureLayout layout, final Effect3D effect) {
	}

	public final void flush() {
	}

	public final void release(final Graphics g) {
	}
}
