package com.dralenia.common.util;

/**
 *
 * <p> String operations, String checking methods </p>
 * 
 */
public final class StringUtils {
    
	private StringUtils(){} //prevent instances
	
    /** 
     * <p> Test for null and empty (or empty after trim) </p>
     * @param str string to test
     * @return true if empty/null
     */
    static public boolean isEmptyString(String str) {
        // Whitespace-only strings count as empty. The null check must come first, or trim() throws
        // on null.
        return (str == null || str.trim().length() == 0);
    }
    
    // converts "" as a null
    public static String convertEmptyToNull(String txt) {
        // Whitespace-only input also becomes null. Any other input comes back untrimmed.
        return isEmptyString(txt)? null : txt;
    }
   
    /**
     * Short and clear static routine to split string using given delimiter characters.
     * 
     * @param strg - string to split
     * @param delimiters - chars which are delimiters that separate words.
     * @return the array of Strings - terms from strg separated by delimiters
     */
    final public static String[] split(String strg, String delimiters) {
        
        // parser
        java.util.StringTokenizer st = new java.util.StringTokenizer(strg, delimiters);

        // make space for words
        String terms[] = new String[ st.countTokens() ];

        // loop over all words
        int i = 0;
        // StringTokenizer skips empty tokens, so "a//b" split on "/" gives ["a","b"]. Empty or
        // delimiter-only input gives a zero-length array.
        while( st.hasMoreTokens() ) {
        
            // extract next token
            terms[i] = st.nextToken();

            // increment the index
            i++;               
        }
        return terms;      
    }

    /**
     * Treats the long as unsigned and uses lower-case digits: 255 gives "ff", 0 gives "0", -1
     * gives sixteen 'f'.
     */
    public static String toHexString(long i) {
        return toUnsignedString(i, 4);
    }

    private static String toUnsignedString(long i, int shift) {
        // 64 chars holds the longest result, a one-bit shift of a negative long.
        char[] buf = new char[64];
        int charPos = 64;
        // A shift of 4 gives radix 16 and mask 0xf.
        long radix = 1 << shift;
        long mask = radix - 1;
        // do-while runs at least once, so zero still yields one digit.
        do {
            buf[--charPos] = DIGITS[(int) (i & mask)];
            // The unsigned shift lets negative values reach zero; a signed shift would keep them
            // negative and never stop.
            i >>>= shift;
        } while (i != 0);

        return new String(buf, charPos, (64 - charPos));
    }

    final static char [] DIGITS = {
        '0' , '1' , '2' , '3' , '4' , '5' ,
        '6' , '7' , '8' , '9' , 'a' , 'b' ,
        'c' , 'd' , 'e' , 'f' , 'g' , 'h' ,
        'i' , 'j' , 'k' , 'l' , 'm' , 'n' ,
        'o' , 'p' , 'q' , 'r' , 's' , 't' ,
        'u' , 'v' , 'w' , 'x' , 'y' , 'z'
    };
    public static String asString(char[] map) {
        if (map == null) {
            return null;
        }
        return new String(map);
    }
    
    // bytes as upper-case hex digits, two per byte
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF stops negative bytes from sign-extending into a bad index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    
    
    /**
     * Replaces every non-overlapping match from left to right, so replace("aaa","aa","b") gives
     * "ba". Input with no match is returned as is.
     */
    public static String replace(String input, String subInput, String subOutput) {
        StringBuilder ret = new StringBuilder();
        int pos = input.indexOf(subInput);
        if (pos == -1) {
            return input;
        }
        while (pos != -1) {
            ret.append(input.substring(0, pos));
            ret.append(subOutput);
            input = input.substring(pos + subInput.length());
            pos = input.indexOf(subInput);
        }
        ret.append(input);
        return ret.toString();
    }
    
    /**
     * Unlike split, this keeps empty pieces. "a,,b," on "," gives ["a","","b",""]. With no match
     * it returns a single element holding the input.
     */
    public static String[] split2(String input, String subInput) {
        StringBuilder ret = new StringBuilder();
        int pos = input.indexOf(subInput);
        if (pos == -1) {
            return new String[] { input };
        }
        java.util.List<String> list = new java.util.ArrayList<String>();
        while (pos != -1) {
            list.add(input.substring(0, pos));
            input = input.substring(pos + subInput.length());
            pos = input.indexOf(subInput);
        }
        list.add(input);
        String[] ret2 = new String[list.size()];
        int x = 0;
        for (String s : list) {
            ret2[x] = s;
            x++;
        }
        return ret2;
    }
    
    public static boolean contains(String input, String subInput) {
        return input.indexOf(subInput) > -1;
    }
    
    public static String parseServerAddress(String address) {
        if (address == null) {
            return null;
        }
        String ret = address;
        ret = replace(ret, "https://", "");
        ret = replace(ret, "http://", "");
        String[] parts = StringUtils.split(ret, "/");
        if (parts.length > 0) {
            return parts[0];
        } else {
            return ret;
        }
    }
}
