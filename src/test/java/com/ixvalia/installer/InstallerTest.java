/*
 * Tests the installer by driving its real Swing window through clicks and reading back labels,
 * buttons, the output area and the files written. Each test writes pack files and jars into the
 * working directory and the .minecraft folder under APPDATA, which are wiped before every test.
 * Then it builds an Installer, selects a pack and clicks its buttons. The helpers walk the
 * component tree depth-first, so the order of texts follows the order the window added its
 * components.
 */
package com.ixvalia.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the real window as a user would; the working directory and APPDATA are the pom's scratch folders. */
class InstallerTest {
	static final File WORK = new File(System.getProperty("user.dir"));
	/**
	 * Installed files land under this folder, and its trailing slash appears verbatim in the
	 * expected install log.
	 */
	static final String MC_DEST = System.getenv("APPDATA") + "/.minecraft/";
	Installer installer;

	@BeforeEach
	void emptyFolders() {
		// Wiping both folders keeps files from one test out of the next. Otherwise the start
		// screen would list stale packs, and the merge test would see an old minecraft.jar.
		wipe(WORK);
		wipe(new File(MC_DEST));
	}

	@AfterEach
	void closeWindow() {
		// Null when a test failed before building a window, so there is nothing to dispose.
		if (installer != null)
			installer.dispose();
	}

	@Test
	void startListsEachPackAndSelectOpensIt() throws IOException {
		write("a.pack", "a.jar\n");
		write("b.pack", "b.jar\n");
		write("notes.txt", "");
		installer = new Installer();
		List<String> texts = texts();
		Collections.sort(texts);
		// Two packs give two rows, each with a label and a select button, and notes.txt is left
		// out. Sorting makes the check independent of directory listing order.
		assertEquals(List.of("a.pack", "b.pack", "select", "select"), texts);
		select("b.pack");
		assertEquals(List.of("X", "b.jar", "Download", "Refresh", "Install"), texts());
	}

	@Test
	void openMarksEachFileAndCreatesAMissingPackEmpty() throws IOException {
		write("here.jar", "x");
		write("mods.pack", "here.jar\n\ngone.jar\n");
		open("mods.pack");
		// The blank line in the pack yields no row. Each row shows V or X for whether the file
		// exists in the working directory.
		assertEquals(List.of("V", "here.jar", "Download", "X", "gone.jar", "Download", "Refresh", "Install"), texts());
		// Install stays disabled while gone.jar is missing.
		assertFalse(button("Install").isEnabled());

		// Loading a pack that does not exist creates it as an empty file and shows no rows.
		installer.loadInstaller("new.pack");
		assertTrue(new File(WORK, "new.pack").exists());
		assertEquals(0, new File(WORK, "new.pack").length());
		assertEquals(List.of("Refresh", "Install"), texts());
	}

	@Test
	void refreshChecksTheFilesAgain() throws IOException {
		write("here.jar", "x");
		write("mods.pack", "here.jar\ngone.jar\n");
		open("mods.pack");
		write("gone.jar", "x");
		button("Refresh").doClick();
		assertEquals(List.of("V", "here.jar", "Download", "V", "gone.jar", "Download", "Refresh", "Install"), texts());
		// Once gone.jar exists, a refresh marks it V and enables Install.
		assertTrue(button("Install").isEnabled());
	}

	@Test
	void downloadOpensThatEntrysUrl() throws Exception {
		File log = new File(System.getenv("STUB_BROWSER_LOG"));
		log.delete();
		write("web.pack", "first.jar\n{\nurl=https://example.org/first.jar\n}\nsecond.jar\n{\nurl=https://example.org/second.jar\n}\n");
		open("web.pack");
		button("Download").doClick();
		// The browser opens asynchronously, so this polls for up to about ten seconds (100 tries
		// of 100 ms) until the log exists and ends with a newline.
		for (int i = 0; i < 100 && !(log.exists() && Files.readString(log.toPath()).endsWith("\n")); i++)
			Thread.sleep(100);
		// Only the first URL is expected, because button() returns the first Download button in
		// tree order, which belongs to first.jar.
		assertEquals(List.of("https://example.org/first.jar"), Files.readAllLines(log.toPath()));
	}

	@Test
	void installCopiesMergesAndRefusesOutsideMinecraft() throws IOException {
		jar(new File(MC_DEST, "bin/minecraft.jar"), "a.class", "old", "b.class", "kept");
		jar(new File(WORK, "extra.jar"), "a.class", "new", "META-INF/MOD.SF", "signature");
		write("mod.jar", "mod");
		// The pack installs mod.jar into mods/, extra.jar with no destination, and mod.jar again
		// with a backslash path that climbs out of the Minecraft folder.
		write("set.pack", "mod.jar\n{\ndestination=mods/\n}\nextra.jar\nmod.jar\n{\ndestination=..\\..\\x\\\n}\n");
		open("set.pack");
		button("Install").doClick();

		JTextArea output = (JTextArea) all(installer).stream().filter(c -> c instanceof JTextArea).findFirst().get();
		// The refusal line shows the destination with backslashes turned into slashes, while the
		// "installing" line keeps the text as written in the pack.
		assertEquals("install in " + MC_DEST + "\n"
				+ "installing mod.jar in mods/\n"
				+ "installing extra.jar in bin/minecraft.jar\n"
				+ "installing mod.jar in ..\\..\\x\\\n"
				+ "destination outside " + MC_DEST + ": ../../x/\n", output.getText());
		assertEquals("mod", Files.readString(new File(MC_DEST, "mods/mod.jar").toPath()));
		// a.class is replaced and b.class kept. No META-INF entry survives, so the signature file
		// and the manifest written by jar() are both absent from the merged jar.
		assertEquals(Map.of("a.class", "new", "b.class", "kept"), entries(new File(MC_DEST, "bin/minecraft.jar")));
		assertFalse(new File(MC_DEST, "../../x").exists());
	}

	@Test
	void createWritesAJarWithOnlyAManifest() throws IOException {
		installer = new Installer();
		// create() writes to whatever packagePath holds, so the test points it into the scratch
		// folder.
		installer.packagePath = new File(WORK, "empty.jar").getPath();
		installer.create();
		try (JarInputStream in = new JarInputStream(new FileInputStream(installer.packagePath))) {
			assertNotNull(in.getManifest());
			assertNull(in.getNextEntry());
		}
	}

	void open(String pack) {
		installer = new Installer();
		select(pack);
	}

	// Clicks the "select" button in the row of the pack's name.
	void select(String pack) {
		// Clicks every button in the label's parent container, so each row must hold only its
		// select button. A name with no label clicks nothing.
		for (Component c : all(installer))
			if (c instanceof JLabel && ((JLabel) c).getText().equals(pack))
				for (Component row : c.getParent().getComponents())
					if (row instanceof JButton)
						((JButton) row).doClick();
	}

	JButton button(String text) {
		for (Component c : all(installer))
			if (c instanceof JButton && ((JButton) c).getText().equals(text))
				return (JButton) c;
		throw new AssertionError("no button " + text);
	}

	// The texts of the labels and buttons on screen, in the order they were added.
	List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (Component c : all(installer))
			if (c instanceof JLabel)
				texts.add(((JLabel) c).getText());
			else if (c instanceof JButton)
				texts.add(((JButton) c).getText());
		return texts;
	}

	/**
	 * Pre-order recursion: each component comes before its children. JLabel and JButton are
	 * containers too, so they are searched as well.
	 */
	static List<Component> all(Container container) {
		List<Component> found = new ArrayList<Component>();
		for (Component c : container.getComponents()) {
			found.add(c);
			if (c instanceof Container)
				found.addAll(all((Container) c));
		}
		return found;
	}

	static void write(String name, String text) throws IOException {
		Files.writeString(new File(WORK, name).toPath(), text);
	}

	// Writes a jar with a manifest and the given entries, names and contents taking turns.
	static void jar(File file, String... namesAndTexts) throws IOException {
		file.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), new Manifest())) {
			// Arguments are read in pairs; an odd count fails on the missing text at index i + 1.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes());
			}
		}
	}

	static Map<String, String> entries(File file) throws IOException {
		Map<String, String> entries = new TreeMap<String, String>();
		try (ZipFile zip = new ZipFile(file)) {
			for (ZipEntry e : Collections.list(zip.entries()))
				entries.put(e.getName(), new String(zip.getInputStream(e).readAllBytes()));
		}
		return entries;
	}

	/**
	 * Empties the folder but keeps the folder itself. listFiles() gives null for a missing folder,
	 * which then counts as already empty.
	 */
	static void wipe(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.isDirectory())
					wipe(f);
				// Children are deleted first, because a directory only deletes once it is empty.
				f.delete();
			}
	}
}
