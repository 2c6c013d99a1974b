/*
 * Holds the four status texts that CoppaDialog puts into a page's {{message}} slot. They are
 * chosen once by language and carried inside CoppaOptions in the dialog's arguments, which is why
 * the class is Parcelable. The fields are public and final, and the dialog reads them directly.
 */
package games.my.mrgs.coppa.internal.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * The messages the dialog itself puts on a page ({{message}}), in English or Korean.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class UiLocalization implements Parcelable {
    @NonNull
    public final String invalidBirthday;
    @NonNull
    public final String invalidEmail;
    @NonNull
    public final String networkError;
    @NonNull
    public final String notAcceptedYet;

    private UiLocalization(@NonNull String invalidBirthday, @NonNull String invalidEmail,
                           @NonNull String networkError, @NonNull String notAcceptedYet) {
        this.invalidBirthday = invalidBirthday;
        this.invalidEmail = invalidEmail;
        this.networkError = networkError;
        this.notAcceptedYet = notAcceptedYet;
    }

    /**
     * Any language but "ko" gets English.
     */
    @NonNull
    public static UiLocalization fromLanguage(@NonNull String language) {
        // The match is exact and case-sensitive, so "ko-KR" or "KO" fall through to English and
        // callers must pass the bare lowercase code.
        if ("ko".equals(language)) {
            return new UiLocalization(
                    "생년월일을 올바르게 입력해 주세요.",
                    "올바른 이메일 주소를 입력해 주세요.",
                    "네트워크 오류입니다. 다시 시도해 주세요.",
                    "보호자의 동의가 아직 확인되지 않았습니다.");
        }
        return new UiLocalization(
                "Please enter a valid date of birth.",
                "Please enter a valid email address.",
                "Network error. Please try again.",
                "Your parent has not confirmed yet.");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The write order must equal the read order in CREATOR. If the sequence changes, the texts
        // land in the wrong fields after unparcelling.
        dest.writeString(invalidBirthday);
        dest.writeString(invalidEmail);
        dest.writeString(networkError);
        dest.writeString(notAcceptedYet);
    }

    public static final Creator<UiLocalization> CREATOR = new Creator<UiLocalization>() {
        @Override
        public UiLocalization createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these four reads follow the write order
            // above.
            return new UiLocalization(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public UiLocalization[] newArray(int size) {
            return new UiLocalization[size];
        }
    };
}
