/*
 * One key:value token of an item spec, such as sharpness:5, name:"Sword" or the bare flag
 * unbreakable. The key is lowercase; the value is null for a bare word and may be empty for
 * "key:". quoted tells that the whole value was written in double quotes.
 */
package codes.castled.allium.item.spec;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public record MetaToken(String key, @Nullable String value, boolean quoted) {

    public MetaToken {
        Objects.requireNonNull(key, "key");
    }
}
