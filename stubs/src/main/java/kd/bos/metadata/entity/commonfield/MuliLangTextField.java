// Stand-in of the platform: the multi-language text field (a class token for tree options).
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField {
}
