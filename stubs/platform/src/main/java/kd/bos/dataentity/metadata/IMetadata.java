// Stand-in for the platform's named metadata item.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IMetadata {

    String getName();

    LocaleString getDisplayName();
}
