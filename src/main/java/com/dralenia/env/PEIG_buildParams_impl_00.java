package com.dralenia.env;

/**
 * Build parameter set 00, the one this app is built with. It takes the file names and the
 * security defaults of PEIG_buildParams as they stand; PeigApplication sets the data path.
 */
public class PEIG_buildParams_impl_00 extends PEIG_buildParams {
}
