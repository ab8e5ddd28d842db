package unnamed;

import game.engine.core.Core;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Test helper: the program's classes joined as Core.main joins them, headless, with records in a
 * temporary folder, and levels given as text.
 */
final class Play {
	final Core core;
	final GameSession session;

	Play() throws IOException {
		File records = File.createTempFile("records", "");
		records.delete();
		core = new Core(records);
		core.view = new CellListener(core);
		core.saveSlots = new SaveSlots();
		core.menu = new Menu(core);
		core.link = new Network();
		core.session = session = new GameSession(core);
		core.view.session = session;
	}

	/** Loads a level written as its file's lines (single play of one level, slot -1). */
	Play level(String text) throws IOException {
		File file = File.createTempFile("level", ".txt");
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		session.fileName = file.getPath();
		session.slot = -1;
		if (!session.loadLevel((byte) 1, (byte) 1))
			throw new IOException("level did not load");
		return this;
	}

	/** Loads a shipped slot in single play. */
	Play slot(int slot) throws IOException {
		session.slot = slot;
		if (!session.loadLevel((byte) 1, (byte) 0))
			throw new IOException("slot " + slot + " did not load");
		return this;
	}

	Play frames(int count) {
		for (int i = 0; i < count; i++)
			session.tick();
		return this;
	}

	/** Sets a cloth down at rest with its centre at the given point. */
	static void place(Cloth cloth, int x, int y) {
		Vec2 move = new Vec2(x, y).difference(cloth.getCentroid());
		for (int i = 0; i < cloth.particles.length; i++) {
			cloth.particles[i].position.add(move);
			cloth.particles[i].correction.add(move);
		}
		cloth.boundsDirty = true;
		cloth.invalidateCache();
	}

	Unit unit(int i) {
		return session.units[i];
	}

	/** A map of the given rows under "size" and "map", then the object lines. */
	static String map(String[] rows, String objects) {
		StringBuffer text = new StringBuffer("size " + rows[0].length() + " " + rows.length + "\ntheme 0\nmap\n");
		for (int i = 0; i < rows.length; i++)
			text.append(rows[i]).append('\n');
		return text.append(objects).toString();
	}
}
