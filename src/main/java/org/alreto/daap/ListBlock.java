/*
 * A DAAP container block that holds child blocks in order. It sizes and writes itself as the
 * sequence of their encodings, and parses its content back into children.
 */
package org.alreto.daap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A block that contains other blocks.
 */
class ListBlock extends Block {
    private final List<Block> blocks = new ArrayList<Block>();

    void add(Block block) {
        blocks.add(block);
    }

    /** The number of blocks it contains. */
    int size() {
        return blocks.size();
    }

    List<Block> getBlocks() {
        return blocks;
    }

    int length() {
        int length = 0;
        for (Block block : blocks) {
            // Each child costs its content plus 8 bytes, so every level of nesting adds 8 per
            // child.
            length += 8 + block.length();
        }
        return length;
    }

    void writeContent(OutputStream out) throws IOException {
        for (Block block : blocks) {
            block.write(out);
        }
    }

    void read(InputStream in, int len) throws IOException {
        byte[] content = new byte[len];
        // The whole content is read first, so children are parsed from this copy and can never
        // consume bytes past the list's end. A len of 0 leaves the list empty.
        new DataInputStream(in).readFully(content);
        ByteArrayInputStream children = new ByteArrayInputStream(content);
        while (children.available() > 0) {
            blocks.add(Blocks.read(children));
        }
    }

    void dump(Appendable out, String nl) throws IOException {
        out.append(getName()).append('{');
        String inner = nl == null ? null : nl + "  ";
        // With nl null the output stays on one line, as "mupd{mstt=200, musr=5}". With nl "\n",
        // each child goes on its own line two spaces deeper, and the closing brace goes on a line
        // of its own.
        for (int i = 0; i < blocks.size(); i++) {
            out.append(i == 0 ? "" : ",");
            out.append(inner == null ? (i == 0 ? "" : " ") : inner);
            blocks.get(i).dump(out, inner);
        }
        out.append(nl == null || blocks.isEmpty() ? "" : nl).append('}');
    }

    public String toString() {
        return dump();
    }
}
