/*
 * Checks how resource lookups resolve against the main and patch OBB archives. Natives.ReadObbFile
 * opens the main file and OpenObbPatternFile opens the patch. GetResourceFile returns a descriptor
 * into an archive, or null, and CloseObbFiles drops both archives. The read helper does what the
 * engine does with such a descriptor, so an entry's bytes can be compared with what was written.
 */
package com.zalvenix.ray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ObbFiles;

@RunWith(RobolectricTestRunner.class)
public class ObbAccessTest {

    /** What the engine does with a descriptor: read its length from its offset in the file. */
    private static String read(AssetFileDescriptor afd) throws IOException {
        // The descriptor points into the whole archive file, so the entry's bytes are read at its
        // start offset, not from the start of the stream.
        try (FileInputStream in = new FileInputStream(afd.getFileDescriptor())) {
            ByteBuffer b = ByteBuffer.allocate((int) afd.getLength());
            in.getChannel().read(b, afd.getStartOffset());
            return new String(b.array(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void entriesComeFromTheMainFileThenThePatch() throws Exception {
        Host.game();
        Host.placeObbFiles(ObbFiles.entries("song/a.ogg", "alpha", "img/title.png", "title"),
                ObbFiles.entries("song/b.ogg", "bravo"));

        Natives.ReadObbFile();
        Natives.OpenObbPatternFile();

        assertEquals("alpha", read(Natives.GetResourceFile("song/a.ogg")));
        assertEquals("title", read(Natives.GetResourceFile("img/title.png")));
        assertEquals("bravo", read(Natives.GetResourceFile("song/b.ogg")));
        // A name found in neither archive gives null, not an exception.
        assertNull(Natives.GetResourceFile("song/c.ogg"));

        Natives.CloseObbFiles();
        // After closing, a name that was found before also gives null.
        assertNull(Natives.GetResourceFile("song/a.ogg"));
    }

    @Test
    public void aMainFileThatIsNoZipServesNothing() throws Exception {
        Host.game();
        Host.placeObbFiles(ObbFiles.entries(), ObbFiles.entries("song/b.ogg", "bravo"));
        // Overwrites the main archive written on the line above, so only the patch is a valid zip.
        Host.write(new java.io.File(MainActivity.mainObbPath), "not a zip".getBytes(StandardCharsets.UTF_8));

        Natives.ReadObbFile();
        Natives.OpenObbPatternFile();

        // the patch is only looked at behind the main file
        assertNull(Natives.GetResourceFile("song/b.ogg"));
    }
}
