/*
 * Draws a tiled map in 3D on a GameCanvas and handles the keys and menu commands that pan, zoom,
 * store positions and search. handleKeys moves panX and panY and counts keys. updateTextures loads
 * the texture and figure of every tile near the pan position and frees the rest. render draws
 * those figures, applies the zoom velocity, clamps zoom and resets the key count, so it relies on
 * both having run since the last frame. Position, zoom and three saved slots live in saveData,
 * which is read in the constructor and written on Exit. Searches go through MapData and switch
 * screens through currentScreen and the menu flags.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class MapCanvas extends GameCanvas implements CommandListener {
	/**
	 * Camera distance along z; render keeps it between minZoom and 3342, with no upper limit in
	 * mode 4.
	 */
	private int zoom;
	private int panX;
	private int panY;
	/**
	 * Pan distance per held key; render sets it to 100 when zoom is above 2000 and to 50
	 * otherwise.
	 */
	private int moveStep;
	/**
	 * Magnitude used by keys 1 and 3; it is 0 until the first render sets it to 300, so zoom keys
	 * pressed before then have no effect.
	 */
	private int zoomStep;
	/**
	 * Added to zoom on every render while key 1 or 3 is held; keyReleased sets it back to 0.
	 */
	private int zoomVelocity;
	private String debugText;
	public FpsCounter fpsCounter;
	public PositionStore saveData;
	/**
	 * Screen state: 1 map, 2 controls panel, 3 about panel, 4 debug overlay with frame rate and
	 * coordinates.
	 */
	private int mode;
	private int fullscreen;
	/**
	 * Number of UP, LEFT and RIGHT presses seen by handleKeys since the last render.
	 */
	private int moveCount;
	/**
	 * Lowest allowed zoom, chosen in the constructor from the screen width; the fire key jumps
	 * straight to it.
	 */
	private int minZoom;
	/**
	 * Per-tile flag, 1 when the tile is drawn; the index is col + row * gridSize, the same order
	 * as tileNames.
	 */
	private int[] visibleTiles;
	private int gridSize;
	private int tileCount;
	/**
	 * Frames the position label has been shown; the label stops after 50.
	 */
	public int positionFrames;
	/**
	 * Slot number shown in the position label, 1 to 3; it stays 0 until '#' is first pressed,
	 * which keeps the label hidden.
	 */
	public int positionIndex;
	public boolean menuChanged;
	public Displayable currentScreen;
	/**
	 * Next slot that '#' will load, cycling 0, 1, 2.
	 */
	private int savedSlot;
	private String[] tileNames;
	private MapData map;
	public String platform;
	private vpm midlet;
	/**
	 * Tile textures and figures are static and indexed like visibleTiles; a tile's texture and
	 * figure are loaded together and released together.
	 */
	private static Texture[] textures;
	private static Figure[] figures;
	private Vector3D lookAtCenter;
	private Vector3D upVector;
	private int perspective;
	private Vector3D lightDirection;
	private int lightIntensity;
	private int lightAmbient;
	private Light light;
	private AffineTrans rotationXTrans;
	private AffineTrans rotationYTrans;
	private AffineTrans rotationZTrans;
	private AffineTrans combinedTrans;
	private AffineTrans lookAtTrans;
	private int angleX;
	private int angleY;
	private FigureLayout layout;
	private Effect3D effect;
	private Command exitCommand;
	private Command controlsCommand;
	private Command aboutCommand;
	private Command saveSlot1Command;
	private Command saveSlot2Command;
	private Command saveSlot3Command;
	private Command searchCommand;
	private Command minimizeCommand;
	private Graphics3D graphics3D;
	private TextBox searchBox;
	public Image arrowImage;
	private List resultList;
	public Command okCommand;
	public Command backCommand;

	/**
	 * Reads the grid size before sizing any tile array, then restores position and zoom from
	 * saveData values 0 to 2, which replace the defaults set above.
	 */
	public MapCanvas(final vpm midlet) {
		super(false);
		this.zoom = 2420;
		this.panX = 800;
		this.panY = -1800;
		this.moveStep = 40;
		this.zoomStep = 0;
		this.zoomVelocity = 0;
		this.fpsCounter = new FpsCounter();
		this.saveData = new PositionStore();
		this.mode = 1;
		this.fullscreen = 0;
		this.moveCount = 0;
		this.minZoom = 2420;
		this.gridSize = 8;
		this.tileCount = 0;
		this.positionFrames = 0;
		this.positionIndex = 0;
		this.menuChanged = false;
		this.savedSlot = 0;
		this.map = new MapData();
		this.platform = System.getProperty("microedition.platform");
		this.lookAtCenter = new Vector3D(0, 0, -4096);
		this.upVector = new Vector3D(0, 4096, 0);
		this.perspective = 512;
		this.lightDirection = new Vector3D(-146, 293, 439);
		this.lightIntensity = 3730;
		this.lightAmbient = 1626;
		this.light = new Light(this.lightDirection, this.lightIntensity, this.lightAmbient);
		this.angleX = 0;
		this.angleY = 0;
		this.okCommand = new Command("Ok", Command.OK, 1);
		this.backCommand = new Command("Back", Command.BACK, 1);
		this.midlet = midlet;
		// Integer.parseInt receives the whole content of e.cfg, so the file must hold only the
		// number; a read failure returns "0" and so an empty grid.
		this.gridSize = Integer.parseInt(this.readGridConfig());
		this.tileCount = this.gridSize * this.gridSize;
		this.tileNames = new String[this.tileCount];
		int tileIdx = 0;
		// Names are 1-based, row then column: with gridSize 8, index 9 is row 2, column 2 and gets
		// "2x2.bmp".
		for (int row = 1; row < this.gridSize + 1; ++row) {
			for (int col = 1; col < this.gridSize + 1; ++col) {
				this.tileNames[tileIdx++] = row + "x" + col + ".bmp";
			}
		}
		this.visibleTiles = new int[this.tileCount];
		this.saveData.open();
		this.saveData.load();
		this.saveData.close();
		this.panX = this.saveData.values[0];
		this.panY = this.saveData.values[1];
		this.zoom = this.saveData.values[2];
		this.effect = new Effect3D();
		this.effect.setShadingType(0);
		this.effect.setLight(this.light);
		this.exitCommand = new Command("Exit", Command.SCREEN, 1);
		this.searchCommand = new Command("Search", Command.SCREEN, 2);
		this.controlsCommand = new Command("Controls", Command.SCREEN, 3);
		this.aboutCommand = new Command("About", Command.SCREEN, 4);
		this.saveSlot1Command = new Command("Save to slot 1", Command.SCREEN, 6);
		this.saveSlot2Command = new Command("Save to slot 2", Command.SCREEN, 7);
		this.saveSlot3Command = new Command("Save to slot 3", Command.SCREEN, 8);
		this.minimizeCommand = new Command("Minimize", Command.SCREEN, 9);
		this.addCommand(this.exitCommand);
		this.addCommand(this.searchCommand);
		this.addCommand(this.controlsCommand);
		this.addCommand(this.aboutCommand);
		this.addCommand(this.saveSlot1Command);
		this.addCommand(this.saveSlot2Command);
		this.addCommand(this.saveSlot3Command);
		this.addCommand(this.minimizeCommand);
		this.setCommandListener(this);
		this.rotationXTrans = new AffineTrans();
		this.rotationYTrans = new AffineTrans();
		this.rotationZTrans = new AffineTrans();
		this.combinedTrans = new AffineTrans();
		this.lookAtTrans = new AffineTrans();
		// Widths of 176 and 240 get their own minimum zoom; any other width uses 742.
		switch (this.getWidth()) {
			case 176:{
				this.minZoom = 1120;
				break;
			}
			case 240:{
				this.minZoom = 1660;
				break;
			}
			default:{
				this.minZoom = 742;
				break;
			}
		}
		this.layout = new FigureLayout();
		// Near 1 and far 16384 clipping planes with the perspective angle, centred on the screen.
		this.layout.setPerspective(1, 16384, this.perspective);
		this.layout.setCenter(this.getWidth() / 2, this.getHeight() / 2);
		// The arrays are static, so they are shared by all instances and are sized here to this
		// grid's tile count.
		MapCanvas.textures = new Texture[this.tileCount];
		MapCanvas.figures = new Figure[this.tileCount];
	}

	/**
	 * Creates the Graphics3D on first use and reuses it for every later frame.
	 */
	private Graphics3D getGraphics3D() {
		if (this.graphics3D == null) {
			this.graphics3D = new Graphics3D();
		}
		return this.graphics3D;
	}

	/**
	 * Recomputes which tiles lie near the pan position, frees the texture and figure of tiles
	 * outside that area, loads those of tiles inside it that are not loaded yet, and binds each
	 * visible tile's texture to its figure. Freeing runs before loading, so tiles that left the
	 * area are released before new ones are created.
	 */
	public final synchronized void updateTextures() {
		for (int idx = 0; idx < this.tileCount; ++idx) {
			this.visibleTiles[idx] = 0;
		}
		for (int row = 0; row < this.gridSize; ++row) {
			// A tile is visible when the pan position lies inside its window, and the windows
			// overlap, so several tiles show at once. Example: panX 800 and panY -1800 give rows 1
			// to 3 and columns 0 to 2, nine tiles, for a grid of at least four.
			if (this.panY < 3650 - row * 1630 && this.panY > -1700 - row * 1660) {
				for (int col = 0; col < this.gridSize; ++col) {
					if (this.panX > -2950 + col * 1660 && this.panX < 1700 + col * 1660) {
						this.visibleTiles[col + row * this.gridSize] = 1;
					}
				}
			}
		}


		try {
			for (int idx = 0; idx < this.tileCount; ++idx) {
				// Only tiles with a loaded texture are released, and the figure is released along
				// with it.
				if (this.visibleTiles[idx] == 0 && MapCanvas.textures[idx] != null) {
					MapCanvas.textures[idx].dispose();
					MapCanvas.textures[idx] = null;
					MapCanvas.figures[idx].dispose();
					MapCanvas.figures[idx] = null;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("ürítés hiba");
		}
		for (int idx = 0; idx < this.tileCount; ++idx) {
			try {
				// Each visible tile gets its own texture from /kep/ and its own copy of the /tile
				// figure.
				if (this.visibleTiles[idx] == 1 && MapCanvas.textures[idx] == null) {
					MapCanvas.textures[idx] = loadTexture(new StringBuffer().append("/kep/").append(this.tileNames[idx]).toString(), true);
					MapCanvas.figures[idx] = loadFigure("/tile");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("Töltés hiba");
				// A tile that failed to load is left out of this frame and loaded again in the next.
				this.visibleTiles[idx] = 0;
				MapCanvas.textures[idx] = null;
			}
		}
		// Binding runs on every call for each visible tile, whether its texture was just loaded or
		// already held.
		for (int idx = 0; idx < this.tileCount; ++idx) {
			if (this.visibleTiles[idx] == 1) {
				MapCanvas.figures[idx].setTexture(MapCanvas.textures[idx]);
			}
		}
	}

	/**
	 * Clears to black, draws each visible tile, updates zoom and step from this frame's input,
	 * draws the 2D overlay of the current mode and flushes the off-screen buffer. Any Throwable
	 * while drawing is printed and the buffer is still flushed.
	 */
	public final synchronized void render() {
		final Graphics g = this.getGraphics();
		final Graphics3D g3 = this.getGraphics3D();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		// The rotations are rebuilt from identity each frame; angleX and angleY are only ever 0 in
		// this class, so their product is the identity.
		this.rotationXTrans.setIdentity();
		this.rotationYTrans.setIdentity();
		this.rotationZTrans.setIdentity();
		this.combinedTrans.setIdentity();
		this.rotationXTrans.rotationX(this.angleX);
		this.rotationYTrans.rotationY(this.angleY);
		this.rotationZTrans.rotationZ(0);
		// Composes Z * (Y * X) into rotationZTrans, which every tile then uses.
		this.rotationYTrans.mul(this.rotationXTrans);
		this.rotationZTrans.mul(this.rotationYTrans);
		this.lookAtTrans.setIdentity();
		try {
			g3.bind(g);
			int col = -1;
			int row = 0;
			for (int idx = 0; idx < this.tileCount; ++idx) {
				++col;
				if (col >= this.gridSize) {
					++row;
					col = 0;
				}
				if (this.visibleTiles[idx] == 1) {
					// Each figure is drawn at the origin and the camera is shifted instead: moving
					// it by -1660 per column and +1660 per row places column c 1660 * c to the
					// right and row r 1660 * r below. With panX 800, column 2 gets camera x 800 -
					// 3320 = -2520.
					final Vector3D cameraPos = new Vector3D(this.panX - col * 1660, this.panY + row * 1660, this.zoom);
					this.lookAtTrans.lookAt(cameraPos, this.lookAtCenter, this.upVector);
					// combinedTrans = lookAt * rotation, set into the shared layout just before
					// each renderFigure.
					this.combinedTrans.mul(this.lookAtTrans, this.rotationZTrans);
					this.layout.setAffineTrans(this.combinedTrans);
					g3.renderFigure(MapCanvas.figures[idx], 0, 0, this.layout, this.effect);
				}
			}
			// Zoom changes after the tiles are drawn, so the new value shows on the next frame.
			this.zoom += this.zoomVelocity;
			// Three movement keys held in one frame switch to debug mode
			if (this.moveCount == 3) {
				this.mode = 4;
			}
			this.moveCount = 0;
			// zoomStep becomes 300 on the first frame and stays at that value.
			this.zoomStep = 300;
			if (this.zoom <= this.minZoom) {
				this.zoom = this.minZoom;
			}
			// The lower clamp always applies, but the upper clamp is skipped in mode 4, so debug
			// mode can zoom out past 3342.
			if (this.zoom >= 3342 && this.mode != 4) {
				this.zoom = 3342;
			}
			// The step chosen here is used by the next handleKeys call.
			if (this.zoom > 2000) {
				this.moveStep = 100;
			}
			else {
				this.moveStep = 50;
			}
			g3.flush();
			// After '#' resets positionFrames, the slot label is drawn for the next 50 frames.
			if (this.positionFrames < 50 && this.positionIndex != 0) {
				g.setColor(1014783);
				g.fillRoundRect(0, 0, 60, 16, 5, 5);
				g.setColor(16777215);
				g.drawString(new StringBuffer().append(" Position ").append(this.positionIndex).toString(), 0, 0, 0);
				this.serviceRepaints();
				++this.positionFrames;
			}
			g.setColor(16078709);
			g.drawString("+", this.getWidth() / 2 - 3, this.getWidth() / 2, 0);
			// Modes 2 and 3 cover the map with a full-screen panel until Exit returns to mode 1.
			if (this.mode == 2) {
				g.setColor(12439267);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				g.setColor(0);
				g.drawString(" Virtual Pocket Map ", 0, 0, 0);
				g.drawString(" controls: ", 0, 15, 0);
				g.drawString(" 1: zoom in ", 0, 30, 0);
				g.drawString(" 3: zoom out ", 0, 45, 0);
				g.drawString(" 5: max. zoom in ", 0, 60, 0);
				g.drawString(" 2,4,6,8: move the map", 0, 75, 0);
				g.drawString(" *: fullscreen", 0, 90, 0);
				g.drawString(" #: switch saved positions ", 0, 105, 0);
			}
			if (this.mode == 3) {
				g.setColor(12439267);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				g.setColor(0);
				g.drawString(" Virtual Pocket Map 2.0 ", 0, 0, 0);
				g.drawString(" Made by: Jane Doe ", 0, 15, 0);
				g.drawString(" Web: mapmaker.example", 0, 30, 0);
				g.drawString(" Your phone: ", 0, 60, 0);
				g.drawString(this.platform, 0, 75, 0);
				g.drawImage(Image.createImage("/loggo.png"), this.getWidth() / 2 - 25, 90, 0);
			}
			// Debug overlay: fpsCounter ticks once per render while in this mode, and the current
			// panX, panY and zoom are printed below it.
			if (this.mode == 4) {
				this.fpsCounter.tick();
				g.setColor(0);
				g.fillRect(0, 0, 36, 15);
				g.setColor(16777215);
				g.drawString("Debug m\u00f3d!", 55, 0, 0);
				g.drawString(this.fpsCounter.fpsText, 0, 0, 0);
				g.setColor(16655925);
				g.drawString("Movex Movey Movez", 0, 15, 0);
				this.debugText = new StringBuffer().append("").append(this.panX).append("  ").append(this.panY).append("   ").append(this.zoom).toString();
				g.drawString(this.debugText, 0, 30, 0);
				this.serviceRepaints();
			}
			// Releases the 3D binding before flushGraphics pushes the buffer to the screen.
			g3.release(g);
		}
		catch (Throwable th) {
			th.printStackTrace();
		}
		this.flushGraphics();
	}

	private static Figure loadFigure(final String name) throws Exception {
		return new Figure(name);
	}

	private static Texture loadTexture(final String filename, final boolean forModel) throws Exception {
		return new Texture(filename, forModel);
	}

	/**
	 * Reads e.cfg from the class's resource path byte by byte, each byte taken as one character;
	 * on any exception it prints a message and returns "0".
	 */
	private String readGridConfig() {
		final InputStream in = this.getClass().getResourceAsStream("e.cfg");
		try {
			StringBuffer sb = new StringBuffer();
			while (true) {
				final int temp;
				if ((temp = in.read()) == -1) {
					break;
				}
				sb.append((char) temp);
			}
			return sb.toString();
		} catch (Exception ex) {
			System.out.println("Elcseszted a konfig fájlt");
			return "0";
		}
	}

	/**
	 * Replaces double-acute o and u, lower and upper case, with õ, û, Õ and Û before the query is
	 * matched; all other characters are left unchanged.
	 */
	private static String replaceDoubleAcute(String s) {
		if (s.indexOf("\u0151") != -1) {
			s = s.replace('\u0151', '\u00f5');
		}
		if (s.indexOf("\u0171") != -1) {
			s = s.replace('\u0171', '\u00fb');
		}
		if (s.indexOf("\u0150") != -1) {
			s = s.replace('\u0150', '\u00d5');
		}
		if (s.indexOf("\u0170") != -1) {
			s = s.replace('\u0170', '\u00db');
		}
		return s;
	}

	/**
	 * Releases every loaded figure and texture and clears both static arrays; Exit calls it before
	 * destroying the midlet.
	 */
	public final void disposeTextures() {
		for (int idx = 0; idx < this.tileCount; ++idx) {
			if (MapCanvas.figures[idx] != null) {
				MapCanvas.figures[idx].dispose();
				MapCanvas.figures[idx] = null;
			}
			if (MapCanvas.textures[idx] != null) {
				MapCanvas.textures[idx].dispose();
				MapCanvas.textures[idx] = null;
			}
		}
	}

	/**
	 * Reads held keys as a bit mask, so several directions can apply in one call. UP, LEFT and
	 * RIGHT add to moveCount but DOWN does not, so the three-key switch to debug mode in render
	 * needs UP, LEFT and RIGHT held together.
	 */
	public final synchronized void handleKeys() {
		final int keyState = this.getKeyStates();
		if ((keyState & GameCanvas.UP_PRESSED) != 0) {
			this.panY += this.moveStep;
			++this.moveCount;
		}
		if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
			this.panY -= this.moveStep;
		}
		if ((keyState & GameCanvas.LEFT_PRESSED) != 0) {
			this.panX -= this.moveStep;
			++this.moveCount;
		}
		if ((keyState & GameCanvas.RIGHT_PRESSED) != 0) {
			this.panX += this.moveStep;
			++this.moveCount;
		}
		// Fire snaps zoom straight to minZoom without going through zoomVelocity.
		if ((keyState & GameCanvas.FIRE_PRESSED) != 0) {
			this.zoom = this.minZoom;
		}
	}

	/**
	 * Acts on press: '#' cycles saved positions, '1' and '3' start zooming, '*' toggles full
	 * screen.
	 */
	public final void keyPressed(final int keyCode) {
		switch (keyCode) {
			case '#':{
				// Slots 0, 1, 2 load the pairs at values 3-4, 5-6 and 7-8 and show label 1, 2, 3;
				// zoom is left unchanged.
				switch (this.savedSlot) {
					case 0:{
						this.positionIndex = 1;
						this.positionFrames = 0;
						this.panX = this.saveData.values[3];
						this.panY = this.saveData.values[4];
						break;
					}
					case 1:{
						this.positionIndex = 2;
						this.positionFrames = 0;
						this.panX = this.saveData.values[5];
						this.panY = this.saveData.values[6];
						break;
					}
					case 2:{
						this.positionIndex = 3;
						this.positionFrames = 0;
						this.panX = this.saveData.values[7];
						this.panY = this.saveData.values[8];
						break;
					}
				}
				++this.savedSlot;
				if (this.savedSlot > 2) {
					this.savedSlot = 0;
				}
				break;
			}
			case '1':{
				// A negative velocity lowers zoom, bringing the camera nearer the tiles drawn at
				// the origin.
				this.zoomVelocity = -this.zoomStep;
				break;
			}
			case '3':{
				this.zoomVelocity = this.zoomStep;
				break;
			}
			case '*':{
				if (this.fullscreen == 0) {
					this.setFullScreenMode(true);
					this.fullscreen = 1;
				}
				else {
					this.setFullScreenMode(false);
					this.fullscreen = 0;
				}
			}
		}
	}

	/**
	 * Releasing either zoom key stops zooming, whichever of the two started it.
	 */
	public final void keyReleased(final int keyCode) {
		switch (keyCode) {
			case '1':{
				this.zoomVelocity = 0;
				break;
			}
			case '3':{
				this.zoomVelocity = 0;
				break;
			}
		}
	}

	/**
	 * Handles the commands of the canvas, the search box and the result list, which all use this
	 * listener. The checks are separate ifs, so after Ok switches currentScreen to the result list
	 * the result-list block also runs for the same command but matches none of its commands.
	 */
	public final synchronized void commandAction(final Command c, final Displayable s) {
		// Saved slots change in memory only; they reach storage when Exit writes saveData.
		if (c == this.saveSlot1Command) {
			this.saveData.values[3] = this.panX;
			this.saveData.values[4] = this.panY;
		}
		if (c == this.saveSlot2Command) {
			this.saveData.values[5] = this.panX;
			this.saveData.values[6] = this.panY;
		}
		if (c == this.saveSlot3Command) {
			this.saveData.values[7] = this.panX;
			this.saveData.values[8] = this.panY;
		}
		if (c == this.aboutCommand) {
			this.mode = 3;
		}
		if (c == this.searchCommand) {
			this.currentScreen = this.createSearchBox();
			this.menuChanged = true;
			// Each screen change sets currentScreen, menuChanged and midlet.menuvalt together.
			this.midlet.menuvalt = true;
		}
		if (this.currentScreen == this.searchBox) {
			if (c == this.okCommand) {
				this.searchBox.setTitle("Please wait...");
				System.err.println("SZET TÁJTÖL KÉSZ");
				// The order matters: readSection sets the entry count that parseEntries sizes its
				// arrays by, and search fills matches from those arrays. The section is chosen by
				// the query's first letter, upper-cased.
				if (this.searchBox.getString().length() != 0) {
					this.map.parseEntries(this.map.readSection("data.txt", this.searchBox.getString().toUpperCase().charAt(0)));
					this.map.search(replaceDoubleAcute(this.searchBox.getString()));
				}
				// With an empty query the list is built from the previous search's matches.
				this.currentScreen = this.createResultList();
				this.menuChanged = true;
				this.midlet.menuvalt = true;
			}
			if (c == this.backCommand) {
				this.midlet.startApp();
			}
		}
		// In an IMPLICIT list a selection arrives as List.SELECT_COMMAND; the chosen match becomes
		// the new pan position.
		if (this.currentScreen == this.resultList) {
			if (c == List.SELECT_COMMAND) {
				this.map.moveToMatch(this.resultList.getSelectedIndex());
				this.panX = this.map.moveX;
				this.panY = this.map.moveY;
				System.err.println("szoszi");
				this.midlet.startApp();
			}
			// Back returns to the existing search box and restores its title.
			if (c == this.backCommand) {
				this.searchBox.setTitle("Search:");
				this.currentScreen = this.searchBox;
				this.menuChanged = true;
				this.midlet.menuvalt = true;
			}
		}
		if (c == this.controlsCommand) {
			this.mode = 2;
		}
		if (c == this.minimizeCommand) {
			this.midlet.pauseApp();
		}
		// In mode 1 Exit saves and quits; in any other mode it only closes the panel or overlay by
		// returning to mode 1.
		if (c == this.exitCommand) {
			if (this.mode == 1) {
				// The store is cleared and rewritten with nine values: pan x and y, zoom, then the
				// three slot pairs, in the same order the constructor and '#' read them.
				this.saveData.clear();
				final String[] savedEntries = { Integer.toString(this.panX), Integer.toString(this.panY), Integer.toString(this.zoom), Integer.toString(this.saveData.values[3]), Integer.toString(this.saveData.values[4]), Integer.toString(this.saveData.values[5]), Integer.toString(this.saveData.values[6]), Integer.toString(this.saveData.values[7]), Integer.toString(this.saveData.values[8]) };
				this.saveData.open();
				this.saveData.write(savedEntries);
				this.saveData.close();
				this.disposeTextures();
				this.midlet.destroyApp(true);
			}
			this.mode = 1;
		}
	}

	/**
	 * Builds a new search box on each call, up to 120 characters, with Ok and Back routed to this
	 * listener.
	 */
	private TextBox createSearchBox() {
		this.searchBox = new TextBox("Search: ", null, 120, TextField.ANY);
		this.searchBox.addCommand(this.okCommand);
		this.searchBox.addCommand(this.backCommand);
		this.searchBox.setCommandListener(this);
		return this.searchBox;
	}

	/**
	 * One entry per match, labelled with the matched name and the shared arrow image, none
	 * preselected.
	 */
	private List createResultList() {
		final String[] names = new String[this.map.matchCount];
		final Image[] imgs = new Image[this.map.matchCount];
		final boolean[] flags = new boolean[this.map.matchCount];
		for (int idx = 0; idx < this.map.matchCount; ++idx) {
			names[idx] = this.map.names[this.map.matches[idx]];
			imgs[idx] = this.loadArrowImage();
			flags[idx] = false;
		}
		this.resultList = new List(null, List.IMPLICIT, names, imgs);
		this.resultList.addCommand(this.backCommand);
		this.resultList.setCommandListener(this);
		this.resultList.setSelectedFlags(flags);
		return this.resultList;
	}

	/**
	 * Loads the arrow image once and shares it; if loading fails it stays null, the entries show
	 * no image, and the next call tries again.
	 */
	private Image loadArrowImage() {
		if (this.arrowImage == null) {
			try {
				this.arrowImage = Image.createImage("/nyil.png");
			} catch (IOException ex) {}
		}
		return this.arrowImage;
	}


}
