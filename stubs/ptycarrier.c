/* Stand-in for the modem lines of com0com's virtual COM ports, which raise carrier detect once the
 * port is open. A pty has no such lines, so this library (loaded with LD_PRELOAD) makes TIOCMGET
 * report carrier detect, DSR and CTS on pty slaves; every other ioctl goes through unchanged. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdarg.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>

int ioctl(int fd, unsigned long request, ...) {
    static int (*real)(int, unsigned long, ...);
    va_list ap;
    va_start(ap, request);
    void *arg = va_arg(ap, void *);
    va_end(ap);
    if (!real) {
        real = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
    }
    struct stat st;
    if (request == TIOCMGET && arg && fstat(fd, &st) == 0 && S_ISCHR(st.st_mode)
            && major(st.st_rdev) >= 136 && major(st.st_rdev) <= 143) {
        *(int *) arg = TIOCM_CD | TIOCM_DSR | TIOCM_CTS;
        return 0;
    }
    return real(fd, request, arg);
}
