/*
 * Holds the nickname, profile link and avatar link of a creation's author. The no-argument
 * constructor gives all-empty values, which the decoder uses when the creator JSON can't be
 * parsed.
 */
package fr.braratec.octodroid.api.cults.model;

import android.support.annotation.NonNull;

public class Creator
{
    @NonNull private String nickName;
    @NonNull private String profileUrl;
    @NonNull private String avatarUrl;
  public Creator(@NonNull String nickName, @NonNull String profileUrl, @NonNull String avatarUrl)
  {
    this.nickName = nickName;
    this.profileUrl = profileUrl;
    this.avatarUrl = avatarUrl;
  }

  public Creator()
  {
    this.nickName = "";
    this.profileUrl = "";
    this.avatarUrl = "";
  }

  @NonNull
  public String getNickName()
  {
    return nickName;
  }

  @NonNull
  public String getProfileUrl()
  {
    return profileUrl;
  }

  @NonNull
  public String getAvatarUrl()
  {
    return avatarUrl;
  }

  @Override
  public String toString()
  {
    return "Creator{" +
        "nickName='" + nickName + '\'' +
        ", profileUrl='" + profileUrl + '\'' +
        ", avatarUrl='" + avatarUrl + '\'' +
        '}';
  }
}
