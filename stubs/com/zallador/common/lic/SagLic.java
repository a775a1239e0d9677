/*
 * Stand-in for the maker's licence engine, which cannot be had. Written for this project. It
 * refuses every signature, always: no key is trusted, so every question about a key (its
 * signature, its expiry) ends in SagLicException. Nothing may pass the check.
 */
package com.zallador.common.lic;

import java.util.Calendar;

public class SagLic
{
    private static final String REFUSED = "The licence key's signature is not valid.";

    public SagLic()
    {
    }

    /** Checks the signature of the key's text: refused. */
    public void LICcheckSignature(String licenseKey) throws SagLicException
    {
        throw new SagLicException(REFUSED);
    }

    /** Checks that the component in the key file has not expired: an untrusted key has. */
    public void LICcheckExpiration(String licenseKeyFile, String componentName) throws SagLicException
    {
        throw new SagLicException(REFUSED);
    }

    public Calendar getExpirationDate(String licenseKeyFile, String componentName) throws SagLicException
    {
        throw new SagLicException(REFUSED);
    }

    public boolean isExpirationDateUnlimited(String licenseKeyFile, String componentName) throws SagLicException
    {
        throw new SagLicException(REFUSED);
    }

    public int getDaysUntilExpirationDate(String licenseKeyFile, String componentName) throws SagLicException
    {
        throw new SagLicException(REFUSED);
    }
}
