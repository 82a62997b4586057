// Stand-in of the platform: the multi-language text property (a class token for tree options).
package kd.bos.entity.property;

public class MuliLangTextProp {
}
