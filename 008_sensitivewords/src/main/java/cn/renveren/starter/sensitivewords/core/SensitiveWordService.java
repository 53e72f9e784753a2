/*
 * Finds sensitive words in text with a character trie whose root sits in a volatile field. Each
 * query reads the root once, then calls longestAt at every start index. longestAt walks down the
 * trie and remembers the last node that ends a word. contains stops at the first hit, findAll
 * collects distinct hits, and filter masks them. The constructor and reload both get a freshly
 * built tree from build, so a query never sees a half-built one.
 */
package cn.renveren.starter.sensitivewords.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * 敏感词服务：基于字典树的匹配，从文本每个位置起取最长命中。
 *
 * <p>{@link #reload} 一次性替换整棵树，并发读取方要么看到旧词库、要么看到新词库。</p>
 */
public class SensitiveWordService {

    private volatile Node root;

    /**
     * @param words 敏感词，空白词被忽略
     */
    public SensitiveWordService(Collection<String> words) {
        this.root = build(words);
    }

    /** 文本是否包含敏感词。 */
    public boolean contains(String text) {
        // Reading root once keeps the whole scan on one tree, even if reload swaps it partway
        // through.
        Node tree = root;
        for (int i = 0; i < text.length(); i++) {
            if (longestAt(tree, text, i) != null) {
                return true;
            }
        }
        return false;
    }

    /** 全部命中的敏感词，每个词一次，按首次出现的顺序。 */
    public List<String> findAll(String text) {
        Node tree = root;
        Set<String> found = new LinkedHashSet<>();
        // Every index is tried as a start, so overlapping hits are all found. In "坏人坏事" with the
        // words 坏人, 坏人坏事 and 人坏, index 0 yields 坏人坏事, index 1 yields 人坏, and indexes 2 and 3 yield
        // nothing.
        for (int i = 0; i < text.length(); i++) {
            String word = longestAt(tree, text, i);
            if (word != null) {
                found.add(word);
            }
        }
        return new ArrayList<>(found);
    }

    /** 把每个命中的每个字符替换为 {@code replacement}。 */
    public String filter(String text, char replacement) {
        Node tree = root;
        char[] chars = text.toCharArray();
        for (int i = 0; i < text.length(); i++) {
            String word = longestAt(tree, text, i);
            if (word != null) {
                // Each start index masks its own longest hit without skipping ahead, so
                // overlapping hits mask overlapping ranges. "坏人坏事 x" becomes "**** x".
                for (int j = i; j < i + word.length(); j++) {
                    chars[j] = replacement;
                }
            }
        }
        return new String(chars);
    }

    /** 以新词集整体替换词库。 */
    public void reload(Collection<String> words) {
        this.root = build(words);
    }

    /** 从 {@code start} 起的最长命中词，无命中返回 {@code null}。 */
    private static @Nullable String longestAt(Node tree, String text, int start) {
        Node node = tree;
        String longest = null;
        // The walk continues past shorter words so the longest one wins. On "坏人坏事", longest is
        // first 坏人 and then 坏人坏事. Matching goes by char, so a character outside the BMP is matched
        // as two code units.
        for (int i = start; i < text.length(); i++) {
            node = node.children.get(text.charAt(i));
            if (node == null) {
                break;
            }
            if (node.word != null) {
                longest = node.word;
            }
        }
        return longest;
    }

    private static Node build(Collection<String> words) {
        Node tree = new Node();
        for (String word : words) {
            if (word == null || word.isBlank()) {
                continue;
            }
            Node node = tree;
            for (int i = 0; i < word.length(); i++) {
                node = node.children.computeIfAbsent(word.charAt(i), c -> new Node());
            }
            // A word that is a prefix of another word marks an inner node. A duplicate word just
            // sets the same string again.
            node.word = word;
        }
        return tree;
    }

    /** 字典树节点；构建完成后只读。 */
    private static final class Node {
        /**
         * Keys are single chars compared exactly, so matching is case-sensitive.
         */
        private final Map<Character, Node> children = new HashMap<>();
        private @Nullable String word;
    }
}
