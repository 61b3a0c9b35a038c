package com.google.b.a;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonemetadata;
import com.google.i18n.phonenumbers.metadata.DefaultMetadataDependenciesProvider;

import java.util.regex.Pattern;

public final class m {
  private final PhoneNumberUtil a;

  public m() {
    a = PhoneNumberUtil.getInstance();
  }

  private m(PhoneNumberUtil util) {
    a = util;
  }

  /**
   * Checks whether the start of the number fits the national number pattern of the region.
   *
   * @param number the number that needs to be checked
   * @param regionCode the region whose rules we are checking
   * @return true if the number fits
   */
  private boolean a(String number, String regionCode) {
    return a(number, regionCode, true /* partial number is sufficient */);
  }

  /**
   * Checks whether the whole number fits the national number pattern of the region.
   *
   * @param number the number that needs to be checked
   * @param regionCode the region to check the number against
   * @return true if the number fits
   */
  private boolean b(String number, String regionCode) {
    return a(number, regionCode, false /* full number is needed */);
  }

  /**
   * Checks the number against the national number pattern of the region's metadata.
   * @param number the number that needs to be checked
   * @param regionCode the region whose rules we are checking
   * @param allowPartialSufficient if this is true, a match at the start of the number is enough,
   *     except for BR, which always needs a full match.
   * @return true if the number fits the pattern
   */
  private boolean a(
      String number, String regionCode, boolean allowPartialSufficient) {
    // Both checks below run on the diallable characters of the number, not on the raw input.
    String numberToMatch = PhoneNumberUtil.normalizeDiallableCharsOnly(number);

    // This prefix is tested only at the start of the number. A hit rejects it before any metadata
    // is looked up.
    if (Pattern.compile("[+\uFF0B]+").matcher(numberToMatch).lookingAt()) {
      // Numbers with this start never match
      return false;
    }

    Phonemetadata.PhoneMetadata metadata =
        DefaultMetadataDependenciesProvider.getInstance().getShortNumberMetadataSource().getMetadataForRegion(regionCode);
    // An unknown region, or metadata with no emergency numbers, gives false rather than an error.
    if (metadata == null || !metadata.hasEmergency()) {
      return false;
    }

    // The pattern is compiled again on every call.
    Pattern regex = Pattern.compile(metadata.getEmergency().getNationalNumberPattern());
    String numberWithoutCountryCode = PhoneNumberUtil.normalizeDigitsOnly(numberToMatch);

    // BR always needs a full match, even when a prefix match is enough for other regions.
    if (allowPartialSufficient && !regionCode.equals("BR")) {
      return regex.matcher(numberWithoutCountryCode).lookingAt();
    } else {
      return regex.matcher(numberWithoutCountryCode).matches();
    }
  }

}
