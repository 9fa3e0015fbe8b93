/*
 * Keeps an action, which starts as POMP_UNKNOWN, and two flags that start false, and builds a
 * familiarization story by drawing random entries from a built-in avatar set.
 */
package com.dralenia.peig_core;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.tools.Arrays;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PeigCoreExObject0LocalLink {

    private PeigObjectParameter action = PeigObjectParameter.POMP_UNKNOWN;
    private boolean isSecondaryPeig = false;
    private boolean isTargetPeigRf = false;

    /**
     * Returns getMrsLength() entries picked with replacement, so duplicates can occur; a depth of
     * zero or less throws.
     */
    private static List<byte[]> createFamiliarizationStory(PeigCoreIdRecord record, int peigCoreExObjectId, byte[][] builtInAvatar) throws Exception {
        List<byte[]> storyList = new ArrayList<>();
        int depth = record.getExtObjectProfile(peigCoreExObjectId).getMrsLength();
        if (depth > 0) {
            int avatarlength = builtInAvatar.length;
            for (int i = 0; i < depth; i++) {
                // pick a random element of the avatar set
                byte[] rs = PeigCoreMath.getNewRs(record.getSecurityProfile());
                // Reads the first four bytes of rs as a big-endian int, so rs must hold at least
                // four bytes.
                int newInt = ByteBuffer.wrap(rs).getInt();
                // The remainder is smaller than the length, so abs gives an index from 0 to
                // length-1, e.g. -7 % 3 = -1 gives 1.
                int temp = Math.abs(newInt % avatarlength);
                byte[] clone = Arrays.clone(builtInAvatar[temp]);
                storyList.add(clone);
            }
        } else {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return storyList;
    }

    public PeigObjectParameter getAction() {
        return action;
    }

    public boolean isSecondaryPeig() {
        return isSecondaryPeig;
    }

    public boolean isTargetPeigRf() {
        return isTargetPeigRf;
    }
}
