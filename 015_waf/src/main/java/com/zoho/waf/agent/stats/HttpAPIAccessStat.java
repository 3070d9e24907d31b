/*
 * Builds the grouping key for one HTTP API access. It always holds the WAF status and, unless only
 * that status is wanted, also the rule path, method, action parameter, first attack for that
 * status, response code and details of the first malware-detected upload. hash and equal cover
 * every field plus the start timestamp held by StatsKeyBase, so accesses that agree on all of them
 * fold into one HTTP_API entry. In status-only mode the other fields stay null, so every access
 * with the same status and start time collapses into one entry.
 */
package com.zoho.waf.agent.stats;

import com.zoho.waf.api.http.HttpAPIAccess;
import com.zoho.waf.api.http.HttpAPIFileUpload;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.http.WAFStatus;
import com.zoho.waf.api.ma.FileScanResult;
import com.zoho.waf.api.ma.MalwareDetails;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.util.HashCodeUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.stats.StatsKeyBase;

import java.util.Collection;
import java.util.Objects;

public class HttpAPIAccessStat extends StatsKeyBase{
  public final String path;
  public final String method;
  public final String actionParam;
  public final WAFStatus wafStatus;
  public final AttackMeta attack;
  public final Integer status;
  public final String mimeType;
  public final String extension;
  public final String malware;

  /**
   * When wafStatusOnly is true, every field except wafStatus and the start time stays null.
   * WAFAgentStats passes true when API access stats are disabled on the agent proxy.
   */
  public HttpAPIAccessStat(HttpAPIAccess httpAPIAccess, boolean wafStatusOnly){
    super(httpAPIAccess.getStartTime());
    wafStatus = httpAPIAccess.getStatus();
    String path = null;
    String method = null;
    String actionParam = null;
    AttackMeta attack = null;
    Integer status = null;
    String mimeType = null;
    String extension = null;
    String malware = null;

    if(!wafStatusOnly){
      WAFAppHttpAPI httpAPIRule = httpAPIAccess.getHttpAPIRule();
      if(httpAPIRule != null){
        path = httpAPIRule.getPath();
        method = httpAPIRule.getMethod();
        // The action parameter is set only when both the actual name and value are present;
        // otherwise it stays null.
        if(httpAPIRule.getActualActionParamName() !=null && httpAPIRule.getActualActionParamValue() != null) {
          actionParam = StringUtil.combineStrings("=", httpAPIRule.getActualActionParamName(), httpAPIRule.getActualActionParamValue());
        }
      }

      // Picks the attack from the collection that matches the status, so a blocked access reports
      // a blocked attack. For any other status, attack stays null.
      if(wafStatus == WAFStatus.blocked){
        attack = getFirstAttack(httpAPIAccess.getBlockedAttacks());
      }else if(wafStatus == WAFStatus.suspected){
        attack = getFirstAttack(httpAPIAccess.getSuspectedAttacks());
      }else if(wafStatus == WAFStatus.allowed){
        attack = getFirstAttack(httpAPIAccess.getAllowedAttacks());
      }
      // The status is held as an Integer so that it can stay null in status-only mode.
      status = httpAPIAccess.getResponse().getStatus();

      // First item in the file upload list with status MALWARE_DETECTED will be considered
      // in case of multiple MALWARE_DETECTED items
      HttpAPIFileUpload httpAPIFileUpload =
          httpAPIAccess.getFileUploads() != null ? httpAPIAccess.getFileUploads().stream()
              .filter(fileUpload -> (fileUpload.getFileScanResult() != null)
                  && (fileUpload.getFileScanResult().status() == FileScanResult.Status.MALWARE_DETECTED))
              .findFirst().orElse(null) : null;

      // The mime type, extension and malware name all come from the same upload, so together they
      // describe one file.
      if (httpAPIFileUpload != null) {
        mimeType = httpAPIFileUpload.getValidatedUploadedFile().getDetectedContentType();
        extension = httpAPIFileUpload.getValidatedUploadedFile().getFileExtension();
        MalwareDetails malwareDetails = httpAPIFileUpload.getFileScanResult().getMalwareDetails();
        malware = malwareDetails.getMalwareName();
      }
    }
    this.path = path;
    this.method = method;
    this.actionParam = actionParam;
    this.attack = attack;
    this.mimeType = mimeType;
    this.extension = extension;
    this.status = status;
    this.malware = malware;
  }

  /**
   * Returns the first element in the collection's iteration order, or null when the collection is
   * null. An empty collection makes iterator().next() throw NoSuchElementException.
   */
  private AttackMeta getFirstAttack(Collection<AttackMeta> attacks){
    if(attacks != null){
      return attacks.iterator().next();
    }
    return null;
  }

  @Override
  public int hash(){
    // Mixes the same ten values that equal compares, so keys that are equal also hash alike.
    return HashCodeUtil.hash(startTimestamp, path, method, actionParam, HashCodeUtil.hash(wafStatus), HashCodeUtil.hash(attack),
        HashCodeUtil.hashCode(status), mimeType, extension, malware);
  }

  @Override
  public boolean equal(Object o){
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    HttpAPIAccessStat that = (HttpAPIAccessStat) o;

    if (startTimestamp != that.startTimestamp) {
      return false;
    }

    if (!Objects.equals(path, that.path)) {
      return false;
    }

    if (!Objects.equals(method, that.method)) {
      return false;
    }

    if (!Objects.equals(actionParam, that.actionParam)) {
      return false;
    }

    if (wafStatus != that.wafStatus) {
      return false;
    }

    // attack is compared with != (by identity), unlike the string fields, which use
    // Objects.equals.
    if (attack != that.attack) {
      return false;
    }

    if (!Objects.equals(status, that.status)) {
      return false;
    }

    if (!Objects.equals(mimeType, that.mimeType)) {
      return false;
    }

    if (!Objects.equals(extension, that.extension)) {
      return false;
    }

    if (!Objects.equals(malware, that.malware)) {
      return false;
    }

    return true;
  }

  /**
   * Sends these keys to the HTTP_API measurement, whose fields are count, time_taken and
   * file_count.
   */
  @Override
  public AgentStatMeasurement getMeasurement() {
    return AgentStatMeasurement.HTTP_API;
  }
}
