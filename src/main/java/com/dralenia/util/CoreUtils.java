package com.dralenia.util;

import com.dralenia.env.UrlEntity;
import com.dralenia.util.encoding.MessageFormat;

import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Small helpers of the engine and the app.
 */
public final class CoreUtils {

    private CoreUtils() {
    }

    /**
     * Sleeps for the given milliseconds; an interruption ends the sleep early.
     */
    public static void ThreadSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // the caller goes on as after a full sleep
        }
    }

    /**
     * Every occurrence of from replaced by to, taken literally.
     */
    public static String replaceAll(String text, String from, String to) {
        return text.replace(from, to);
    }

    /**
     * The query parameters of the URL, each value URL-decoded, as UrlEntity.parse reads them.
     */
    public static HashMap<String, String> retrieveURLParams(String url) {
        return UrlEntity.parse(url).getParams();
    }

    /**
     * True when the URL lies in the Browser Control domain: it starts with the domain (so "http"
     * takes every http and https URL), or its host is the domain or one of its subdomains.
     * Letter case is ignored.
     */
    public static boolean checkBrowserControlDomain(String url, String domain) {
        if (url == null || domain == null || domain.length() == 0) {
            return false;
        }
        String u = url.toLowerCase();
        String d = domain.toLowerCase();
        if (u.startsWith(d)) {
            return true;
        }
        int start = u.indexOf("://");
        String host = start < 0 ? u : u.substring(start + 3);
        for (int i = 0; i < host.length(); i++) {
            if ("/:?#".indexOf(host.charAt(i)) >= 0) {
                host = host.substring(0, i);
                break;
            }
        }
        return host.equals(d) || host.endsWith("." + d);
    }

    /**
     * The off-line transaction as the user confirms it: the template with {0} filled by the
     * transaction text, or the text alone when there is no template.
     */
    public static String messageFormatString(String template, String transaction) {
        if (template == null || template.length() == 0) {
            return transaction;
        }
        return MessageFormat.format(template, transaction);
    }

    /**
     * Shuffles the array in place with a secure random (Fisher-Yates) and returns it.
     */
    public static int[] shuffleArray(int[] array) {
        SecureRandom random = new SecureRandom();
        for (int i = array.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
        return array;
    }
}
