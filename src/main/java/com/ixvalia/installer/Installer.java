/*
 * Shows a Swing window listing each ".pack" file in the working directory. Choosing one reads it
 * as a list of file names, each optionally followed by a brace block of key=value properties, and
 * shows whether each named file exists beside the installer, with a button that opens its url in a
 * browser. Install stays enabled only when no listed file is missing. It then copies each file
 * into the .minecraft folder under APPDATA, either into a directory or merged into a jar. Each
 * screen rebuilds the frame's content and ends by packing and showing it.
 */
package com.ixvalia.installer;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class Installer extends JFrame {
	private static final long serialVersionUID = 2273880376894863361L;
	/**
	 * Read only by create, which writes a jar holding just a default manifest at this path.
	 */
	String packagePath = "";
	/**
	 * Chunk size used when copying entry bytes in addToJar.
	 */
	int BUFFER_SIZE = 1024;
	
	LinkedList<String> packFiles = new LinkedList<String>();
	/**
	 * One pack entry. Destination is relative to the .minecraft folder and defaults to a jar, so
	 * an entry with no destination property is merged into that jar.
	 */
	static class FileEntry {
		public String name;
		public String destination = "bin/minecraft.jar";
		public String home = null;
		public String download = null;
	}

	public Installer() {
		removeAll();
		frameInit();
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		setTitle("Minecraft Pack Installer");
		
		// Only files directly in the working directory are listed; each match becomes a row with
		// its name and a select button.
		File curDir = new File(System.getProperty("user.dir"));
		LinkedList<JPanel> packs = new LinkedList<JPanel>();
		for (String fileName : curDir.list()){
			if (!fileName.endsWith(".pack"))
				continue;
			JPanel pack = new JPanel();
			pack.setLayout(new GridLayout(1, 2));
			JLabel label = new JLabel(fileName);
			pack.add(label);
			JButton button = new JButton("select");
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					
					loadInstaller(fileName);
				}
			});
			pack.add(button);
			packs.add(pack);
		}
		
		JPanel panel = new JPanel();
		this.add(panel);
		panel.setLayout(new GridLayout(packs.size(), 1));
		for (JPanel pack : packs)
			panel.add(pack);
		
		this.pack();
		setVisible(true);		
	}

	public void loadInstaller(String path) {
		removeAll();
		frameInit();
		// The name is relative, so it resolves against the working directory, where the pack files
		// were listed.
		File file = new File(path);
		LinkedList<FileEntry> entries = new LinkedList<FileEntry>();
		try {
			if(!file.exists()) {
				// A missing pack file is created empty, giving a screen with only Refresh and
				// Install; if creation fails the method returns before pack and setVisible.
				if (!file.createNewFile())
				  return;
			}
			
			if (file.canRead()) {

			FileInputStream fileInputStream = new FileInputStream(file);
			// ISO-8859-1 maps every byte to one char, so any file content decodes without error.
			BufferedReader buffer = new BufferedReader(new InputStreamReader(fileInputStream, "8859_1"));
			String line = "";
			boolean inProperties = false;
			JPanel panel = new JPanel();
			GridBagLayout layout = new GridBagLayout();
			FileEntry lastEntry = null;
			panel.setLayout(layout);
			int lineNumber = 0;
			boolean valid = true;
			
			// Lines outside braces are file names and lines inside are properties of the name
			// before them. For example "mod.jar", "{", "destination=mods/", "}" gives one entry
			// copied into the mods directory.
			while(null != (line = buffer.readLine())) {
				line = line.trim();
				if (line.isEmpty())
					continue;
				// Only the first character is checked, so any text after a brace on the same line
				// is ignored.
				if (line.charAt(0) == '{') {
					inProperties = true;
					continue;
				}
				if (line.charAt(0) == '}') {
					inProperties = false;
					continue;
				}
				if (!inProperties) {
					lastEntry  = new FileEntry();
					entries.add(lastEntry);
					lastEntry.name = line;
					GridBagConstraints presentConstraints = new GridBagConstraints();
					presentConstraints.gridwidth = 1;
					presentConstraints.anchor = GridBagConstraints.WEST;
					presentConstraints.fill = GridBagConstraints.BOTH;
					presentConstraints.ipadx = 5;
					presentConstraints.gridy = lineNumber;
					// Existence is checked against the working directory, the same place
					// installFiles copies from.
					if (new File(line).exists()) {
						JLabel label = new JLabel("V");
						panel.add(label, presentConstraints);
						label.setForeground(new Color(0x50c050));
						label.setOpaque(true);
						layout.setConstraints(label, presentConstraints);
					}
					else {
						JLabel label = new JLabel("X");
						label.setForeground(new Color(0xc05050));
						label.setOpaque(true);
						panel.add(label, presentConstraints);
						// A single missing file disables Install for the whole pack.
						valid = false;
					}
					GridBagConstraints nameConstraints = new GridBagConstraints();

					nameConstraints.anchor = GridBagConstraints.WEST;
					nameConstraints.fill = GridBagConstraints.BOTH;
					nameConstraints.gridy = lineNumber;
					JLabel name = new JLabel(line);
					panel.add(name, nameConstraints);
					GridBagConstraints buttonConstraints = new GridBagConstraints();

					buttonConstraints.anchor = GridBagConstraints.WEST;
					buttonConstraints.fill = GridBagConstraints.BOTH;
					buttonConstraints.gridy = lineNumber;
					JButton download = new JButton("Download");
					panel.add(download, buttonConstraints);
					// Each button keeps its own entry. The url is read at click time, so a url
					// property listed after the name line still applies. With no url the click does
					// nothing.
					final FileEntry currentEntry = lastEntry;
					download.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							if (currentEntry.download != null && Desktop.isDesktopSupported()) {
								Desktop dt = Desktop.getDesktop();
								if (dt.isSupported(Desktop.Action.BROWSE)) {
									try {
										dt.browse(new URI(currentEntry.download));
									} catch (IOException e1) {
										e1.printStackTrace();
									} catch (URISyntaxException e1) {
										e1.printStackTrace();
									}
								}
							}
						}
					});
					// lineNumber counts entries, not text lines, so each entry gets its own grid
					// row and the row after the last entry holds Refresh and Install.
					lineNumber++;
					continue;
				}
				
				// Splits on every "=", so "url=a=b" keeps only "a". Keys other than url and
				// destination are ignored.
				String[] parts = line.split("=");
				if (parts.length > 1){
					if (parts[0].equals("url"))
						lastEntry.download = parts[1];
					else if (parts[0].equals("destination"))
						lastEntry.destination = parts[1];
					
				}

			}
			buffer.close();
			GridBagConstraints buttonConstraints = new GridBagConstraints();
			buttonConstraints.anchor = GridBagConstraints.WEST;
			buttonConstraints.fill = GridBagConstraints.BOTH;
			buttonConstraints.gridy = lineNumber;
			JButton refreshButton = new JButton("Refresh");
			JButton installButton = new JButton("Install");
			panel.add(refreshButton, buttonConstraints);
			// Both buttons share constraints with no gridx, so they take the next free cells of
			// that last row.
			panel.add(installButton, buttonConstraints);
			if (!valid)
				installButton.setEnabled(false);
			refreshButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Rereads the pack file, so files added meanwhile turn their mark to V and can
					// enable Install.
					loadInstaller(path);
				}
			});
			installButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Uses the entries parsed at this load; the pack file is not read again.
					installFiles(entries);
				}
			});
			add(panel);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		pack();
		setVisible(true);
	}

	public void installFiles(LinkedList<FileEntry> files) {
		removeAll();
		frameInit();
		JTextArea output = new JTextArea();
		add(output);
		setSize(new Dimension(640, 480));
		setVisible(true);
		// Every destination in the pack is resolved relative to this folder.
		String mcDest = System.getenv("APPDATA") + "/.minecraft/";
		String text = "install in " + mcDest + "\n";
		output.setText(text);

		for (FileEntry e : files) {
			text += "installing " + e.name + " in " + e.destination + "\n";
			// A destination ending in a separator receives the file under its own name; one ending
			// in .jar gets the file merged into it; any other destination is logged but nothing is
			// copied.
			if (e.destination.endsWith("\\") || e.destination.endsWith("/")) {
				try {
					// Backslashes become slashes so Windows-style destinations join the base. Any
					// IOException here is appended to the log and the loop goes on to the next
					// entry.
					File dir = new File (resolveInside(mcDest, e.destination.replace('\\', '/'))); 
					String destFile = resolveInside(mcDest, e.destination.replace('\\', '/') + e.name);
					if(!dir.exists()) dir.mkdirs();
					copyFile(
							System.getProperty("user.dir") + "/" + e.name,
							destFile
							);
				} catch (IOException e1) {
					text += e1.getMessage() + "\n";
				}
			} else if (e.destination.endsWith(".jar")) {
				try {
					addToJar(
							System.getProperty("user.dir") + "/" + e.name,
							resolveInside(mcDest, e.destination.replace('\\', '/'))
							);
				} catch (IOException e1) {
					text += e1.getMessage() + "\n";
				}
			}
			output.setText(text);
		}
		
	}

	public void create() throws IOException{
		try (FileOutputStream stream = new FileOutputStream(packagePath)) {
			JarOutputStream out = new JarOutputStream(stream, new Manifest());
			out.close();
		}
	}

	// Merges the source jar into the destination jar; source entries replace existing ones, META-INF is dropped.
	public void addToJar(String jarSource, String jarDestination) throws IOException{
		// Source entries are written first and their names recorded, then original entries with
		// unseen names. The merge goes to tmp.jar in the working directory because the destination
		// is still being read while it is written.
		try (FileInputStream inStream = new FileInputStream(jarSource);
				JarInputStream in = new JarInputStream(inStream);
				FileInputStream inOrigStream = new FileInputStream(jarDestination);
				JarInputStream inOrig = new JarInputStream(inOrigStream)) {
			File tmpFile = new File(System.getProperty("user.dir") + "/tmp.jar");
			if (tmpFile.exists())
				tmpFile.delete();
			String jarTmp = System.getProperty("user.dir") + "/tmp.jar"; 
			try (FileOutputStream outTmpStream = new FileOutputStream(jarTmp);
					JarOutputStream outTmp = new JarOutputStream(outTmpStream)) {
				HashSet<String> overridingFiles = new HashSet<String>();
				for(ZipEntry z = in.getNextEntry(); z != null; z = in.getNextEntry())
				{
					// contains matches anywhere in the path, so "a/META-INF/x" is skipped too, not
					// only the top folder.
					if (z.getName().contains("META-INF"))
						continue;
					overridingFiles.add(z.getName());
					outTmp.putNextEntry(new ZipEntry(z.getName()));
					byte[] buffer = new byte[BUFFER_SIZE];
					// JarInputStream returns -1 at the end of the current entry, so this copies
					// one entry's bytes.
					for (int read = in.read(buffer); read != -1; read = in.read(buffer))
						outTmp.write(buffer, 0, read);
					outTmp.closeEntry();
				}
		
				for(ZipEntry z = inOrig.getNextEntry(); z != null; z = inOrig.getNextEntry())
				{
					if (z.getName().contains("META-INF"))
						continue;
					if (overridingFiles.contains(z.getName()))
						continue;
					outTmp.putNextEntry(new JarEntry(z.getName()));
					byte[] buffer = new byte[BUFFER_SIZE];
					for (int read = inOrig.read(buffer); read != -1; read = inOrig.read(buffer))
						outTmp.write(buffer, 0, read);
					outTmp.closeEntry();
				}
			}
			// Overwrites the destination with the merged jar; tmp.jar stays in the working
			// directory.
			copyFile(jarTmp, jarDestination);
		}
	}

	public static void main(String[] args) {
		new Installer();
	}

	/**
	 * Canonicalizes base plus relative and requires the result to lie under base, so a destination
	 * like "../../x" throws an IOException, which installFiles prints instead of writing. Base
	 * must end with a separator because the two strings are joined directly.
	 */
	private static String resolveInside(String base, String relative) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		// With base ".minecraft/", "mods/a.jar" stays inside and passes, while "../a.jar" lands
		// beside it and throws. Path.startsWith compares whole name components, so a sibling like
		// ".minecraft2" does not pass.
		File target = new File(base + relative).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath()))
			throw new IOException("destination outside " + base + ": " + relative);
		return target.getPath();
	}
	
	private static void copyFile(String srFile, String dtFile) throws IOException{
	     File sourceFile = new File(srFile);
	     File destFile = new File(dtFile);

	     try (InputStream input = new FileInputStream(sourceFile);
	          OutputStream output = new FileOutputStream(destFile)) {
	          byte[] buf = new byte[1024];
	          int len;
	          // read returns -1 at end of file, which ends the loop; it returns 0 only for an
	          // empty buffer.
	          while ((len = input.read(buf)) > 0) {
	               output.write(buf, 0, len);
	          }
	     }
	}
}
