/*
 * Reads an ID3v2.3 tag from the start of an audio file on a background thread and fills a TagData
 * with title, artist, album, genre, year and a cover bitmap. It also keeps the raw bytes of every
 * other frame not on the ignore list. doInBackground checks the header, then parseID3v2_3_0 reads
 * the tag size and calls processTag frame by frame; processTag hands text frames to readTagContent
 * and the picture frame to processPictureTagContent. onPostExecute passes the result to the parent
 * on the UI thread, or null on failure. createTags goes the other way, rebuilding a tag from the
 * same TagData with putTag and writing it with createFile.
 */
package com.tellavel.tools.musicalbumeditor.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.tellavel.tools.musicalbumeditor.other.Encoder;
import com.tellavel.tools.musicalbumeditor.other.TagData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class TagParserTask extends AsyncTask<String, Integer, Boolean> {

    /**
     * Decoded text of one frame, plus whether its encoding byte was 1 (UTF-16), so a rewrite can
     * keep that encoding.
     */
    class TagContent {
        public String content;
        public boolean isUnicode;
    }

    /**
     * Receives the result once, from onPostExecute.
     */
    TagParserParent parent;
    /**
     * Filled by the parse methods on the worker thread and read afterwards in onPostExecute; each
     * task starts with a fresh instance.
     */
    TagData data;

    public TagParserTask(TagParserParent parent) {
        this.parent = parent;
        data = new TagData();
    }

    @Override
    protected Boolean doInBackground(String... args) {
        try {
            // args[0] is the path; an empty args array throws inside the try and yields false.
            File f = new File(args[0]);
            if (f.canRead() == false) {
                return false;
            }

            try (FileInputStream is = new FileInputStream(f)) {
                byte[] data = new byte[1024];
                // Reads the three magic bytes, the major version and the revision byte, leaving
                // the stream at the flags byte. A file without a major-version-3 ID3 header is not
                // parsed but still returns true, so the parent gets an empty TagData.
                is.read(data, 0, 5);

                if (data[0] == 'I' && data[1] == 'D' && data[2] == '3'
                        && data[3] == 0x3) {
                    // ID3v2.3.0
                    parseID3v2_3_0(is);
                }
            }
        } catch (Exception e) {
            // Any failure, including the IOException from the size check, becomes false and so a
            // null report.
            return false;
        }
        return true;
    }

    private void parseID3v2_3_0(FileInputStream is) throws Exception {
        byte[] lenBuff = new byte[4];

        data.type = TagData.TYPE_ID3v2_3_0;
        // skip header flags
        is.skip(1);
        // The size covers the frames only, not the 10-byte header.
        is.read(lenBuff, 0, 4);
        // synchsafe: 7 bits per byte
        data.len = ((lenBuff[0] & 0x7F) << 21) | ((lenBuff[1] & 0x7F) << 14)
                | ((lenBuff[2] & 0x7F) << 7) | (lenBuff[3] & 0x7F);
        // Each size byte gives only its low seven bits, so bytes 00 00 02 01 give (2<<7)|1 = 257.
        // A size above what remains in the file is rejected, which also bounds the otherTags
        // allocation below.
        if (data.len < 0 || data.len > remainingBytes(is)) {
            throw new IOException("Invalid ID3 tag size: " + data.len);
        }

        // Read all the ID3 tag data
        // we have to deal with the tags in question
        int readLen = 0;
        data.otherTagsLen = 0;
        // Sized to the whole tag, the most that kept frames with their 10-byte headers can fill.
        data.otherTags = new byte[(int)data.len];
        // Progress is measured by channel position because processTag reads or skips variable
        // amounts; the loop ends when data.len bytes are consumed or processTag reports padding or
        // a bad size.
        long start = is.getChannel().position();
        while (readLen < data.len) {
            if (processTag(is) == false)
                break;
            readLen = (int) (is.getChannel().position() - start);
        }
    }

    /**
     * A picture frame body is an encoding byte, a zero-terminated MIME type, a picture-type byte,
     * a description, then image bytes. read counts consumed bytes so that size - read bytes are
     * left for the image. Returns whatever BitmapFactory decodes, which is null for undecodable
     * data.
     */
    private Bitmap processPictureTagContent(FileInputStream is, int size) throws Exception {
        byte[] data = new byte[size];
        StringBuffer mime = new StringBuffer();
        StringBuffer desc = new StringBuffer();
        int read = 0;

        // read text encoding
        int encoding = is.read();
        read++;

        // read MIME type
        while (read < size) {
            int in = is.read();
            read++;
            if (in == 0) {
                break;
            }
            mime.append((char) in);
        }

        // skip picture type
        is.read();
        read++;

        // read description, ended by one zero byte, or by two in UTF-16
        while (read < size) {
            int in = is.read();
            read++;
            // With encoding 1, two bytes form one little-endian code unit (41 00 gives 'A'), so
            // the description ends only at a zero pair.
            if (encoding == 1 && read < size) {
                in |= is.read() << 8;
                read++;
            }
            if (in == 0) {
                break;
            }
            desc.append((char) in);
        }

        // Example: size 100, encoding byte, MIME "image/jpeg" plus its zero, type byte and an
        // empty one-byte description make read 14, leaving 86 image bytes at the front of data.
        is.read(data, 0, size - read);
        return BitmapFactory.decodeStream(new ByteArrayInputStream(data));

    }

    /**
     * len is the full frame size, including the encoding byte that is read first and subtracted.
     */
    private TagContent readTagContent(FileInputStream is, int len)
            throws Exception {
        TagContent content = new TagContent();
        byte[] data = new byte[len];

        int encoding = is.read();
        len--;
        if (encoding == 0) {
            // ISO-8859-1
            content.isUnicode = false;
            is.read(data, 0, len);
            // data holds one byte more than is read; that last byte stays zero, and substring
            // drops the extra character it decodes to.
            content.content = new String(data, "ISO-8859-1").substring(0, len);
        } else if (encoding == 1) {
            // UNICODE
            content.isUnicode = true;
            is.read(data, 0, len);
            // The UTF-16 charset honours a leading byte-order mark and decodes big-endian when
            // there is none.
            content.content = new String(data, 0, len, "UTF-16");
        }
        // An encoding byte other than 0 or 1 leaves content null and isUnicode false.
        return content;
    }

    /**
     * Case-insensitive match against each name in Encoder.TAGS_IGNORED.
     */
    private boolean isTagIgnored(String s) {
        for (int i = 0; i < Encoder.TAGS_IGNORED.length; i++)
            if (s.compareToIgnoreCase(Encoder.TAGS_IGNORED[i]) == 0)
                return true;
        return false;
    }

    /**
     * A frame is a 10-byte header (four-character ID, four size bytes, two flag bytes) and a body.
     * Returns false to stop the loop at zero padding or when the size is negative or exceeds what
     * remains in the file.
     */
    private boolean processTag(FileInputStream is) throws Exception {
        byte[] data = new byte[1024];

        // read tag name
        is.read(data, 0, 4);

        // check for last tag
        if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0)
            return false;
        // The whole 1024-byte buffer is decoded with the default charset; only the first four
        // characters are kept.
        String tag = new String(data).substring(0, 4);

        // read tag size and skip next two flag bytes
        is.read(data, 0, 6);
        // data[4] and data[5] are the flag bytes, kept for the copy into otherTags below.
        long frameLen = Encoder.bytesToLong(data[0], data[1], data[2], data[3]);
        if (frameLen < 0 || frameLen > remainingBytes(is))
            return false;
        int tagLen = (int) frameLen;

        // Recognised frames go to TagData fields; a repeated frame overwrites the earlier value.
        if (tag.compareTo(Encoder.TAGS[Encoder.TAG_TITLE]) == 0) {
            TagContent content = readTagContent(is, tagLen);
            this.data.title = content.content;
            this.data.isUnicode.title = content.isUnicode;
        } else if (tag.compareTo(Encoder.TAGS[Encoder.TAG_ARTIST]) == 0) {
            TagContent content = readTagContent(is, tagLen);
            this.data.artist = content.content;
            this.data.isUnicode.artist = content.isUnicode;
        } else if (tag.compareTo(Encoder.TAGS[Encoder.TAG_ALBUM]) == 0) {
            TagContent content = readTagContent(is, tagLen);
            this.data.album = content.content;
            this.data.isUnicode.album = content.isUnicode;
        } else if (tag.compareTo(Encoder.TAGS[Encoder.TAG_GENRE]) == 0) {
            TagContent content = readTagContent(is, tagLen);
            this.data.genre = content.content;
            this.data.isUnicode.genre = content.isUnicode;
        } else if (tag.compareTo(Encoder.TAGS[Encoder.TAG_YEAR]) == 0) {
            TagContent content = readTagContent(is, tagLen);
            this.data.year = content.content;
            this.data.isUnicode.year = content.isUnicode;
        } else if (tag.compareTo(Encoder.TAGS[Encoder.TAG_PICTURE]) == 0) {
            Bitmap art = processPictureTagContent(is, tagLen);
            this.data.art = art;
        } else {
            // add tag
            for (int i = 0; i < 4; i++) {
                // The header is copied before the ignore check; for ignored frames the counter
                // steps back 10 so the next frame overwrites it.
                this.data.otherTags[this.data.otherTagsLen] = (byte) tag.charAt(i);
                this.data.otherTagsLen++;
            }
            // add tag size and two flag bytes
            for (int i = 0; i < 6; i++) {
                this.data.otherTags[this.data.otherTagsLen] = data[i];
                this.data.otherTagsLen++;
            }
            if (isTagIgnored(tag) == true) {
                this.data.otherTagsLen -= 10;
                // skip unneeded parts
                is.skip(tagLen);
            } else {
                // The body follows its header, so otherTags holds complete frames that createTags
                // can copy back unchanged.
                int readLen = is.read(this.data.otherTags, this.data.otherTagsLen,
                        tagLen);
                this.data.otherTagsLen += readLen;
            }
        }
        return true;
    }

    /**
     * Bytes left from the current position to the end of file, clamped to 0..Integer.MAX_VALUE so
     * they compare with int sizes.
     */
    private long remainingBytes(FileInputStream is) throws IOException {
        long remaining = is.getChannel().size() - is.getChannel().position();
        return Math.min(Math.max(remaining, 0), Integer.MAX_VALUE);
    }

    /**
     * First sums the frame sizes so buff is allocated once, then writes header, size, text frames,
     * kept frames and the picture, in that order.
     */
    private void createTags() {
        int len = 0;
        // 11 per frame is the 10-byte header plus the encoding byte; a 5-byte title adds 16.
        if (data.title != null) {
            byte[] b = Encoder.stringToBytes(data.title, data.isUnicode.title);
            if (b != null)
                len += 11 + b.length;
            else
                len += 11;
        }

        if (data.artist != null) {
            len += 11;
            byte[] b = Encoder.stringToBytes(data.artist, data.isUnicode.artist);
            if (b != null)
                len += b.length;
        }
        if (data.album != null) {
            len += 11;
            byte[] b = Encoder.stringToBytes(data.album, data.isUnicode.album);
            if (b != null)
                len += b.length;
        }
        if (data.year != null) {
            len += 11;
            byte[] b = Encoder.stringToBytes(data.year, data.isUnicode.year);
            if (b != null)
                len += b.length;
        }
        if (data.genre != null) {
            len += 11;
            byte[] b = Encoder.stringToBytes(data.genre, data.isUnicode.genre);
            if (b != null)
                len += b.length;
        }

        byte[] albumartBytes = null;
        if (data.art != null) {
            len += 11;
            len += Encoder.APIC_MIME.length;
            albumartBytes = getBytesFromBitmap(data.art);
            // The picture frame size is header, encoding byte, the APIC_MIME prefix and the JPEG
            // bytes.
            len += albumartBytes.length;
        }

        int tagsize = len + data.otherTagsLen;

        // Beyond the frames, buff holds the header bytes and four size bytes; createFile writes
        // only the first cntr bytes.
        byte[] buff = new byte[len + data.otherTagsLen + 13];

        // add the header and the tag size to the array
        int cntr = 0;
        for (cntr = 0; cntr < Encoder.ID3v2_3_0_HEADER.length; cntr++)
            buff[cntr] = Encoder.ID3v2_3_0_HEADER[cntr];
        // tagsize is written as four big-endian 8-bit bytes; tagsize 300 gives 00 00 01 2C.
        buff[cntr++] = (byte) ((tagsize >> 24) & 0xff);
        buff[cntr++] = (byte) ((tagsize >> 16) & 0xff);
        buff[cntr++] = (byte) ((tagsize >> 8) & 0xff);
        buff[cntr++] = (byte) (tagsize & 0xff);

        if (data.title != null) {
            try {
                // Bytes come from String.getBytes, not the stringToBytes used for sizing; the
                // "UTF-16" charset writes a big-endian byte-order mark first.
                if (data.isUnicode.title)
                    cntr = putTag(buff, cntr, Encoder.TAGS[Encoder.TAG_TITLE], data.title.getBytes("UTF-16"), data.isUnicode.title);
                else
                    cntr = putTag(buff, cntr, Encoder.TAGS[Encoder.TAG_TITLE], data.title.getBytes(), data.isUnicode.title);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (data.artist != null) {
            try {
                if (data.isUnicode.artist)
                    cntr = putTag(buff, cntr, Encoder.TAGS[Encoder.TAG_ARTIST], data.artist.getBytes("UTF-16"), data.isUnicode.artist);
                else
                    cntr = putTag(buff, cntr, Encoder.TAGS[Encoder.TAG_ARTIST], data.artist.getBytes(), data.isUnicode.artist);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (data.album != null) {
            try {
                if (data.isUnicode.album)
                    cntr = putTag(buff, cntr, Encoder.TAGS[Encoder.TAG_ALBUM], data.album.getBytes("UTF-16"), data.isUnicode.album);
                else
                    cntr = putTag(buff, cntr, Encoder.TAGS[Encoder.TAG_ALBUM], data.album.getBytes(), data.isUnicode.album);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (data.year != null) {
            try {
                if (data.isUnicode.year)
                    cntr = putTag(buff, cntr, Encoder.TAGS[Encoder.TAG_YEAR], data.year.getBytes("UTF-16"), data.isUnicode.year);
                else
                    cntr = putTag(buff, cntr, Encoder.TAGS[Encoder.TAG_YEAR], data.year.getBytes(), data.isUnicode.year);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (data.genre != null) {
            try {
                if (data.isUnicode.genre)
                    cntr = putTag(buff, cntr, Encoder.TAGS[Encoder.TAG_GENRE], data.genre.getBytes("UTF-16"), data.isUnicode.genre);
                else
                    cntr = putTag(buff, cntr, Encoder.TAGS[Encoder.TAG_GENRE], data.genre.getBytes(), data.isUnicode.genre);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // other tags
        System.arraycopy(data.otherTags, 0, buff, cntr, data.otherTagsLen);
        // Kept frames already carry their own headers, so they are copied as one block.
        cntr += data.otherTagsLen;

        // append album art
        if (albumartBytes != null) {
            // The APIC_MIME prefix and the JPEG bytes form the body; putTag with unicode false
            // adds a zero encoding byte before them.
            ByteBuffer bb = ByteBuffer.allocate(Encoder.APIC_MIME.length
                    + albumartBytes.length);
            bb.put(Encoder.APIC_MIME);

            // Put our data into the allocated buffer
            bb.put(albumartBytes);
            cntr = putTag(buff, cntr, Encoder.TAGS[Encoder.TAG_PICTURE], bb.array(), false);
            bb.clear();
        }

        // The result goes to a fixed file name in the external storage root.
        createFile(buff, cntr, "test.txt");
    }

    /**
     * The bitmap is re-encoded as JPEG at quality 70, so the stored bytes differ from the picture
     * that was read.
     */
    public byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        return stream.toByteArray();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A false result sends null instead of the partly filled data.
        parent.reportDone(result ? data : null);
    }


    /**
     * Writes one frame at buffIndex and returns the index just after it. Example: a 4-character
     * name and 5 data bytes give size 6 and 4+4+2+1+5 = 16 bytes written.
     */
    private int putTag(byte[] buff, int buffIndex, String tn, byte[] td, boolean unicode) {
        // Append tag name
        System.arraycopy(tn.getBytes(), 0, buff, buffIndex, tn.length());
        // Copies tn.length() bytes of tn.getBytes(), so the name must encode to one byte per
        // character.
        buffIndex += tn.length();

        // Append tag len
        int tsize = td.length + 1;
        // The size counts the data plus the encoding byte written below.
        buff[buffIndex++] = (byte) ((tsize >> 24) & 0xff);
        buff[buffIndex++] = (byte) ((tsize >> 16) & 0xff);
        buff[buffIndex++] = (byte) ((tsize >> 8) & 0xff);
        buff[buffIndex++] = (byte) (tsize & 0xff);

        // Append tag flags
        buff[buffIndex++] = 0;
        buff[buffIndex++] = 0;

        // Append tag encoding flag
        if (unicode)
            buff[buffIndex++] = 1;
        else
            buff[buffIndex++] = 0;
        // Append tag data
        System.arraycopy(td, 0, buff, buffIndex, td.length);
        buffIndex += td.length;
        return buffIndex;
    }

    /**
     * Creates or overwrites the file under the external storage directory; any exception is caught
     * and dropped, so the caller gets no sign of failure.
     */
    private void createFile(byte[] data, int len, String filename) {
        try {
            File nFile = new File((Environment.getExternalStorageDirectory())
                    + File.separator + filename);
            // createNewFile returns false for an existing file; the FileOutputStream then
            // truncates it anyway.
            nFile.createNewFile();
            // write everything
            OutputStream fileOutputStream = new FileOutputStream(nFile);
            fileOutputStream.write(data, 0, len);
            fileOutputStream.close();
        } catch (Exception e) {
        }
    }
}
