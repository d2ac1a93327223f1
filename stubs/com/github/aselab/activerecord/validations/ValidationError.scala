// Stand-in for scala-activerecord's ValidationError, which no registry here serves. The toolkit
// only names the type (Errors.invalidInput), so the stand-in holds nothing more.
package com.github.aselab.activerecord.validations

trait ValidationError
