// Stand-in for the native xdelta3 patch library the SDK's patch merge calls (TaskMerge.applyPatch),
// which can't be had here. It applies the delta format that makePatch writes (the upgrade server
// stand-in makes its patches with it):
//   "XDS1", MD5 of the source (16 bytes), then ops: 'C' offset(long) length(int) copies from the
//   source, 'A' length(int) bytes adds new bytes, 'E' MD5 of the target (16 bytes) ends the patch.
// applyPatch returns 0 on success, 1 for an unreadable patch or source, 2 for a patch of another
// source, 3 for a broken patch or a result with the wrong MD5.
package local.xdelta;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

public final class XDelta3 {
    private static final byte[] MAGIC = {'X', 'D', 'S', '1'};

    private XDelta3() {
    }

    public static int applyPatch(String patchPath, String sourcePath, String destPath) {
        byte[] patch;
        byte[] source;
        try {
            patch = Files.readAllBytes(new File(patchPath).toPath());
            source = Files.readAllBytes(new File(sourcePath).toPath());
        } catch (IOException e) {
            return 1;
        }
        try (DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(patch));
             OutputStream out = new FileOutputStream(destPath)) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            byte[] sourceMd5 = new byte[16];
            in.readFully(sourceMd5);
            // Real xdelta3 patches use the VCDIFF format, but this stub reads only the XDS1 layout
            // that makePatch writes. A VCDIFF patch therefore fails this magic check and gives 3.
            if (!Arrays.equals(magic, MAGIC)) {
                return 3;
            }
            if (!Arrays.equals(sourceMd5, md5(source))) {
                return 2;
            }
            MessageDigest target = MessageDigest.getInstance("MD5");
            while (true) {
                int op = in.readUnsignedByte();
                if (op == 'C') {
                    long offset = in.readLong();
                    int length = in.readInt();
                    out.write(source, (int) offset, length);
                    target.update(source, (int) offset, length);
                } else if (op == 'A') {
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    out.write(bytes);
                    target.update(bytes);
                } else if (op == 'E') {
                    byte[] expected = new byte[16];
                    in.readFully(expected);
                    return Arrays.equals(expected, target.digest()) ? 0 : 3;
                } else {
                    return 3;
                }
            }
        } catch (Exception e) {
            return 3;
        }
    }

    /** A patch from source to target: the common head and tail are copied, the middle is added. */
    public static byte[] makePatch(byte[] source, byte[] target) throws Exception {
        // Real xdelta3 searches the whole source for matching blocks. This stub finds only the
        // common head and tail, so any change in the middle is carried as literal added bytes.
        int head = 0;
        int max = Math.min(source.length, target.length);
        while (head < max && source[head] == target[head]) {
            head++;
        }
        int tail = 0;
        while (tail < max - head && source[source.length - 1 - tail] == target[target.length - 1 - tail]) {
            tail++;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(MAGIC);
        out.write(md5(source));
        if (head > 0) {
            out.writeByte('C');
            out.writeLong(0);
            out.writeInt(head);
        }
        out.writeByte('A');
        out.writeInt(target.length - head - tail);
        out.write(target, head, target.length - head - tail);
        if (tail > 0) {
            out.writeByte('C');
            out.writeLong(source.length - tail);
            out.writeInt(tail);
        }
        out.writeByte('E');
        out.write(md5(target));
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] md5(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
