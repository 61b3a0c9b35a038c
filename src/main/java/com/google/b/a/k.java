package com.google.b.a;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Compiles each regex once and reuses it from a bounded LRU cache keyed by the regex text.
 */
public final class k {
  /** The LRU cache, which is synchronized. */
    private a_2<String, Pattern> a;

    
    public k(int size) {
        a = new a_2<String, Pattern>(size);
    }

    /** Whether the regex is already in the cache. */
    private boolean b(String pattern) {
        return a.b(pattern);
    }

    /** Returns the compiled pattern for the regex, compiling and caching it on a miss. */
    public final Pattern a(String regex) {
        // Get and put lock separately, so two threads that miss at once may both compile. The
        // later put wins, and both patterns are equivalent.
        Pattern currentPattern = a.a(regex);
        if (currentPattern == null) {
            currentPattern = Pattern.compile(regex);
            a.a(regex, currentPattern);
        }
        return currentPattern;
    }
    
    private static final class a_2<K, V> {
        private int b;
        private LinkedHashMap<K, V> a;
        
        public a_2(final int maxSize) {
            this.b = maxSize;
            // Access-ordered map that drops its eldest entry once it grows past the maximum size.
            this.a = new LinkedHashMap<K, V>(maxSize *4/3 +1, 0.75f, true) {
                @Override
                protected final boolean removeEldestEntry(Map.Entry<K, V> entry) {
                    // This runs after every put, so the map never holds more than b entries.
                    return size() > a_2.this.b;
                }
            };  
        }
        
        public final synchronized V a(K key) {
            V value = a.get(key);
            return value;
        }
        
        public final synchronized void a(K key, V value) {
            a.put(key, value);
        }

        public final synchronized boolean b(K pattern) {
            return a.containsKey(pattern);
        }

    }
}
