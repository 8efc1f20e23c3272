/*
 * Holds an OAuth access token and its lifetime in seconds, and tells whether the token is still
 * usable, counting from when this object was constructed.
 */
package com.alsafen.parking.model.oauth;

import com.alsafen.parking.orm.Xml;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class TokenResponse implements Serializable {
    protected long created = System.currentTimeMillis();

    @Getter
    @Setter
    @Xml.ML("access_token")
    protected String accessToken = null;

    @Getter
    @Setter
    @Xml.ML("expires_in")
    protected Long expiresIn = null;

    public boolean isNotExpired () {
        if (BaseUtils.isEmpty(accessToken)||expiresIn==null)
            return false;
        // expiresIn is in seconds, hence the factor 1000; with expires_in 3600 the token counts as
        // valid until 3,600,000 ms after created, and a missing token or lifetime counts as
        // expired.
        if (created+1000l*expiresIn<System.currentTimeMillis())
            return false;
        return true;
    }
}
