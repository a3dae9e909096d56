package com.calvodex.deluge.onpremise.execute;

import com.zoho.workengine.parser.external.ClientInterfaceImpl;

/**
 * The program's side of the validation of a custom function's script.
 */
public class OnPremiseValidationClientInterface extends ClientInterfaceImpl
{
}
