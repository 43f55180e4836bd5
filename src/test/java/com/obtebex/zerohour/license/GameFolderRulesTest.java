/*
 * Checks GameFileScanner's reading of BIG archives: the size an index implies, which archives are
 * cut short, and which INI archive a folder holds. It also checks IniFile's rules for loading,
 * looking up, updating and saving. The big helper writes a one-entry index and then pads or cuts
 * it to a chosen length, so one layout yields whole, cut and torn files.
 */
package com.obtebex.zerohour.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the folder check and setup rest on: BIG archives and INI files. */
@RunWith(RobolectricTestRunner.class)
public class GameFolderRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A BIG archive with one entry at 16+header that is `size` bytes, written `written` bytes long. */
	private File big(String name, int size, int written) throws Exception {
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(index);
		out.writeBytes("BIGF");
		out.writeInt(Integer.reverseBytes(0)); // declared size never matches: the index is walked
		out.writeInt(1);
		out.writeInt(0);
		// The single entry starts at offset 64 and is size bytes long, so a whole file ends at 64
		// + size.
		out.writeInt(64);
		out.writeInt(size);
		out.writeBytes("a.ini");
		out.writeByte(0);
		// copyOf pads with zeros or cuts: 164 bytes is whole for size 100, 120 cuts the data, and
		// 20 cuts the index itself.
		byte[] bytes = Arrays.copyOf(index.toByteArray(), written);
		File f = new File(tmp.getRoot(), name);
		try (FileOutputStream file = new FileOutputStream(f)) {
			file.write(bytes);
		}
		return f;
	}

	@Test
	public void bigArchivesAreMeasuredByTheirIndex() throws Exception {
		assertEquals(64 + 100, GameFileScanner.getValidBigSize(big("Whole.big", 100, 164)));
		big("Cut.big", 100, 120);
		// When the index itself is torn, the size comes back as Long.MAX_VALUE.
		assertEquals(Long.MAX_VALUE, GameFileScanner.getValidBigSize(big("Torn.big", 100, 20)));
		new File(tmp.getRoot(), "Empty.big").createNewFile();
		Files.write(new File(tmp.getRoot(), "Other.big").toPath(), "not a big".getBytes(StandardCharsets.UTF_8));
		// Cut, Empty and Torn are reported, here in name order; Whole is complete and Other,
		// lacking the magic, is not treated as an archive.
		assertEquals(Arrays.asList("Cut.big", "Empty.big", "Torn.big"),
				GameFileScanner.findTruncatedBigs(tmp.getRoot().getPath()));
	}

	@Test
	public void iniArchiveNeedsBothIniAndIniZh() throws Exception {
		String dir = tmp.getRoot().getPath();
		new File(dir, "ini.BIG").createNewFile();
		// ini.BIG alone is not enough; once INIZH.big exists the name comes back with its on-disk
		// case, and a missing folder gives null.
		assertNull(GameFileScanner.findIniArchive(dir));
		new File(dir, "INIZH.big").createNewFile();
		assertEquals("ini.BIG", GameFileScanner.findIniArchive(dir));
		assertNull(GameFileScanner.findIniArchive(new File(dir, "missing").getPath()));
	}

	@Test
	public void iniUpdatesRewriteTheFirstKeyAndSaveToThePreferredFile() throws Exception {
		File fallback = tmp.newFile("Default.ini");
		Files.write(fallback.toPath(), "; c\nResolution = 800 600\nresolution = 1 1\n".getBytes(StandardCharsets.UTF_8));
		File preferred = new File(tmp.getRoot(), "user/Options.ini");
		IniFile ini = IniFile.load(preferred, fallback);
		// The preferred file does not exist, so the fallback is read and the data starts dirty,
		// waiting to be written to the preferred file.
		assertTrue(ini.dirty);
		assertEquals("800 600", ini.get("RESOLUTION"));
		// Keys match without regard to case; only the first Resolution line is rewritten, the
		// second stays, and a new key is appended at the end.
		ini.put("Resolution", "1280 720");
		ini.put("Gamma", "50");
		// save creates the missing user folder and keeps the comment line.
		ini.save();
		assertEquals("; c\nResolution = 1280 720\nresolution = 1 1\nGamma = 50\n",
				new String(Files.readAllBytes(preferred.toPath()), StandardCharsets.UTF_8));
		IniFile again = IniFile.load(preferred, fallback);
		again.put("gamma", "50");
		// Putting the value already held, even under a lower-case key, does not mark the file
		// dirty.
		assertFalse(again.dirty);
		// A line whose key part is empty has no key.
		assertNull(IniFile.keyOf("= x"));
	}
}
