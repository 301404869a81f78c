// Stand-in for the Integrate server's Java client, which no registry serves (see README).
package io.toro.integrate.core.ipackage;

import java.io.File;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

public interface PackageApi {
  List<Package> getPackages();

  void startPackage(String name);

  void stopPackage(String name);

  void createPackage(Package.CreateRequest request);

  /** The configured package, or null when there is none of that name. */
  Package configurePackage(String name, Package.Configuration configuration);

  /** False unless the package exists and is stopped. */
  boolean deletePackage(String name);

  /** Writes the packages, with their properties only when asked, in the form that uploadPackage reads. */
  void downloadPackages(Collection<String> names, boolean includeProperties, OutputStream out);

  void uploadPackage(File file, boolean startOnUpload);
}
