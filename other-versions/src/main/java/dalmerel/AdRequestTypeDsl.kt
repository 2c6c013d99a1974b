package dalmerel

import gateway.v1.AdRequestOuterClass.AdRequestType

public class AdRequestTypeDsl(public val builder: AdRequestMessage.Builder) {
    public fun setRequestType(value: AdRequestType) {
        // copyOnWrite runs first so a shared builder instance is never changed.
        builder.copyOnWrite()
        // Only the enum number is read; nothing is stored
        value.number
    }

}
